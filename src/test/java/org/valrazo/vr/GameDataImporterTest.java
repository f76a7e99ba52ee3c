/*
 * Checks GameDataImporter.run against ZIPs built in memory and imported into a temporary folder
 * that stands for the app's files folder. The helpers build archives from pairs of name and
 * content. run passes one to the importer with a declared size and free space chosen by the test,
 * ignores progress and never cancels. The refusal test must do a good import first, because each
 * refusal then checks that the installed data survived and that no .import-work folder was left
 * behind.
 */
package org.valrazo.vr;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that an import rests on. */
public class GameDataImporterTest {
    /**
     * Pairs of path and content for the three files an install needs, with paths at even indices
     * and contents at odd ones; after an import they are found under lower-case names such as
     * frontend/common.bfl.
     */
    static final String[] GAME={"Game/Bigfiles/common.bfl","game","FrontEnd/common.bfl","front","Sounds/surface.bfl","sounds"};
    @Rule public TemporaryFolder temp=new TemporaryFolder();

    /** The game's files under root, then more entries. */
    static String[] game(String root,String... more){
        String[] entries=Arrays.copyOf(GAME,GAME.length+more.length);
        // Only the paths get the prefix; for example game("a/") turns Game/Bigfiles/common.bfl
        // into a/Game/Bigfiles/common.bfl and keeps game as its content.
        for(int i=0;i<GAME.length;i+=2)entries[i]=root+GAME[i];
        System.arraycopy(more,0,entries,GAME.length,more.length);
        return entries;
    }
    /** A ZIP of stored entries, given as name and content; a null content makes a folder entry. */
    static byte[] zip(String... entries)throws IOException{
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        try(ZipOutputStream out=new ZipOutputStream(bytes)){
            // Stored entries need their size and CRC set before putNextEntry, which the loop does;
            // they also keep each content byte for byte in the archive, and the damaged-entry
            // check relies on that to find the content and change it.
            out.setMethod(ZipOutputStream.STORED);
            for(int i=0;i<entries.length;i+=2){
                // A null content becomes zero bytes; the entry counts as a folder only when its
                // name also ends in a slash, as docs/ does below.
                byte[] data=entries[i+1]==null?new byte[0]:entries[i+1].getBytes(UTF_8);
                ZipEntry entry=new ZipEntry(entries[i]);CRC32 crc=new CRC32();crc.update(data);
                entry.setSize(data.length);entry.setCrc(crc.getValue());
                out.putNextEntry(entry);out.write(data);out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
    /**
     * Runs the importer into the temporary folder with the given declared archive size and free
     * space, discarding progress and never asking to cancel.
     */
    private GameDataImporter.Result run(byte[] zip,long declared,long available)throws IOException{
        return GameDataImporter.run(new ByteArrayInputStream(zip),declared,temp.getRoot(),
                (stage,done,total,detail)->{},()->false,()->available);
    }
    private File data(String path){return new File(temp.getRoot(),"Data/"+path);}

    /**
     * The game's three files sit under pc/ in other letter cases. They and pc/Game/extra.txt land
     * under Data in lower case, which makes four files. readme.txt lies outside that folder and is
     * dropped, and no pc folder appears.
     */
    @Test public void takesTheGameFolderInsideTheZipWhateverTheCase()throws IOException{
        byte[] zip=zip("pc/GAME/BIGFILES/COMMON.BFL","g","pc/frontend/Common.bfl","f","pc/Sounds/surface.BFL","s",
                "pc/Game/extra.txt","x","readme.txt","r");
        assertEquals(4,run(zip,zip.length,Long.MAX_VALUE).files);
        assertTrue(GameDataImporter.installed(data("")));
        assertTrue(data("game/extra.txt").isFile());
        assertFalse(data("readme.txt").exists());assertFalse(data("pc").exists());
        assertFalse(new File(temp.getRoot(),".import-work").exists());
    }

    /**
     * Besides the message, every refusal must leave the data of the earlier good import (front in
     * frontend/common.bfl) and no work folder.
     */
    private void refused(String message,byte[] zip,long declared,long available)throws IOException{
        IOException error=assertThrows(IOException.class,()->run(zip,declared,available));
        assertTrue(error.getMessage(),error.getMessage().contains(message));
        assertEquals("front",Files.readString(data("frontend/common.bfl").toPath()));
        assertFalse(new File(temp.getRoot(),".import-work").exists());
    }
    private void refused(String message,byte[] zip)throws IOException{refused(message,zip,zip.length,Long.MAX_VALUE);}

    @Test public void refusesBadZipsAndKeepsTheData()throws IOException{
        byte[] good=zip(GAME);
        run(good,good.length,Long.MAX_VALUE);
        refused("This ZIP is damaged or unsupported",new byte[]{'P','K',3,4,0});
        // An empty file counts as missing; the message lists each such path on its own line.
        refused("Missing or empty files:\nFrontEnd/common.bfl\nSounds/surface.bfl\n",
                zip("Game/Bigfiles/common.bfl","g","Sounds/surface.bfl",""));
        // game("a/",game("b/")) holds two full installs, one under a/ and one under b/.
        refused("multiple game installations",zip(game("a/",game("b/"))));
        refused("Unsafe file path in ZIP: ../evil",zip(game("","../evil","x")));
        // The two names differ only in case, so they collide.
        refused("Duplicate file names in ZIP: readme",zip(game("","README","a","readme","b")));
        refused("A file and folder have the same name: docs",zip(game("","docs","a","docs/",null)));
        // docs is a file, yet docs/x needs it to be a folder.
        refused("Invalid folder structure: docs",zip(game("","docs","a","docs/x","b")));
        byte[] damaged=zip(GAME);
        // Flips one bit in the stored content of FrontEnd/common.bfl, which is where front first
        // appears because the entry name has a capital F, so only the CRC check can catch it.
        damaged[new String(damaged,UTF_8).indexOf("front")]^=1;
        refused("Damaged ZIP entry: frontend/common.bfl",damaged);
        // Declaring one byte more than the stream delivers means the read ends short.
        refused("could not be read completely",good,good.length+1,Long.MAX_VALUE);
        refused("exceeds 4 GiB",good,GameDataImporter.MAX_ARCHIVE+1,Long.MAX_VALUE);
        // The space needed is RESERVE plus the declared size, so one byte less than that is
        // refused.
        refused("Not enough storage space",good,good.length,GameDataImporter.RESERVE+good.length-1);
    }
}
