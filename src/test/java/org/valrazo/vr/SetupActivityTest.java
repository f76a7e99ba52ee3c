/*
 * Drives SetupActivity and VrActivity under Robolectric the way the launcher, the data-management
 * entry and the user do. It then checks the screen texts, the files under the app's internal and
 * external folders, and the arguments handed to the game. Imports run off the main thread, so each
 * step idles the main looper and polls until the choose button is enabled again or the screen has
 * finished. Game data is either written directly as the three files or imported from ZIPs built
 * with GameDataImporterTest's helpers. The game's start is checked through the arguments line that
 * the SDL stub logs.
 */
package org.valrazo.vr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The jobs, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final Application app=RuntimeEnvironment.getApplication();
    /**
     * files is the internal folder the importer writes to; external holds the game's User folder
     * and is also accepted as the place for complete data.
     */
    private final File files=app.getFilesDir(),external=app.getExternalFilesDir(null);

    /**
     * Builds the intent a home-screen launcher sends to the named component of org.valrazo.vr,
     * such as SetupActivity or DataSetup.
     */
    static Intent launcher(String component){return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(),"org.valrazo.vr."+component);}
    private SetupActivity open(Intent intent){SetupActivity a=Robolectric.buildActivity(SetupActivity.class,intent).setup().get();settle(a);return a;}
    /**
     * The manage_data extra keeps the screen open on installed data instead of going straight to
     * the game.
     */
    private SetupActivity manage(){return open(launcher("SetupActivity").putExtra("manage_data",true));}

    /**
     * Idles the main looper, where the worker's results are delivered, every 5 ms until done
     * holds, and fails after 10 seconds.
     */
    private static void await(BooleanSupplier done){
        long end=System.currentTimeMillis()+10_000;
        do{shadowOf(Looper.getMainLooper()).idle();if(done.getAsBoolean())return;
            try{Thread.sleep(5);}catch(InterruptedException e){throw new AssertionError(e);}}
        while(System.currentTimeMillis()<end);
        fail("timed out");
    }
    /** Waits until the screen is idle again, or has gone on to the game. */
    static void settle(Activity a){await(()->a.findViewById(R.id.choose_zip).isEnabled()||a.isFinishing());}
    private static String text(Activity a,int id){return ((TextView)a.findViewById(id)).getText().toString();}
    private static boolean shown(Activity a,int id){return a.findViewById(id).getVisibility()==View.VISIBLE;}
    private static void click(Activity a,int id){assertTrue(a.findViewById(id).performClick());}
    private static AlertDialog dialog(String title){
        AlertDialog d=(AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertEquals(title,shadowOf(d).getTitle().toString());return d;
    }
    /** Answers the dialog's positive button, whose listener runs from the main looper. */
    private static void confirm(String title){
        dialog(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();shadowOf(Looper.getMainLooper()).idle();
    }
    /**
     * Checks that the screen asked for a document picker, then answers it as if the user had
     * picked zip.
     */
    private static void pick(Activity a,Uri zip){
        ShadowActivity.IntentForResult request=shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT,request.intent.getAction());
        shadowOf(a).receiveResult(request.intent,Activity.RESULT_OK,new Intent().setData(zip));
    }
    private Uri zipFile(String... entries)throws IOException{
        // nanoTime keeps each ZIP's name distinct within one test.
        File zip=new File(app.getCacheDir(),"game"+System.nanoTime()+".zip");
        Files.write(zip.toPath(),GameDataImporterTest.zip(entries));return Uri.fromFile(zip);
    }
    private static void install(File base)throws IOException{
        for(int i=0;i<GameDataImporterTest.GAME.length;i+=2){
            // Writes the files under their original mixed-case paths, unlike an import, so later
            // reads use Game/Bigfiles for installed data and game/bigfiles for imported data.
            File file=new File(base,"Data/"+GameDataImporterTest.GAME[i]);file.getParentFile().mkdirs();
            Files.writeString(file.toPath(),GameDataImporterTest.GAME[i+1]);
        }
    }
    private static String read(File file)throws IOException{return Files.readString(file.toPath());}
    /** Starts VrActivity with the intent that the screen sent, after checking the screen has finished. */
    private static ActivityController<VrActivity> startGame(Activity setup){
        Intent game=shadowOf(setup).getNextStartedActivity();
        assertEquals(VrActivity.class.getName(),game.getComponent().getClassName());
        assertTrue(setup.isFinishing());
        // Clearing the log leaves only the new activity's lines for arguments() to read.
        ShadowLog.clear();
        return Robolectric.buildActivity(VrActivity.class,game).create();
    }
    private static String arguments(){
        // Takes the latest arguments line the SDL stub logged; 11 is the length of the arguments
        // prefix with its colon and space.
        return ShadowLog.getLogsForTag("SDL").stream().filter(l->l.msg.startsWith("arguments: "))
                .reduce((a,b)->b).orElseThrow().msg.substring(11);
    }

    @Test public void launcherChecksDataAndStartsTheGameWhenInstalled()throws IOException{
        // With no data the launcher shows the choose screen and stays open; once data is in the
        // internal folder, the launcher finishes and starts VrActivity.
        SetupActivity empty=open(launcher("SetupActivity"));
        assertEquals("Add your game data",text(empty,R.id.status_title));
        assertEquals("Choose game data ZIP",text(empty,R.id.choose_zip));
        assertFalse(shown(empty,R.id.play));assertFalse(empty.isFinishing());
        install(files);
        startGame(open(launcher("SetupActivity")));
    }

    @Test public void dataSetupAndManageDataShowTheScreenWithoutStarting()throws IOException{
        install(files);
        // Both the DataSetup entry and the manage_data extra keep the screen open on installed
        // data and start nothing.
        for(SetupActivity a:new SetupActivity[]{open(launcher("DataSetup")),manage()}){
            assertEquals("Ready to play",text(a,R.id.status_title));
            assertTrue(shown(a,R.id.play));assertEquals("Replace game data",text(a,R.id.choose_zip));
            assertFalse(a.isFinishing());assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test public void importsThePickedZip()throws IOException{
        SetupActivity a=manage();
        click(a,R.id.choose_zip);pick(a,zipFile(GameDataImporterTest.GAME));settle(a);
        assertEquals("Import complete",text(a,R.id.status_title));
        // The three test files hold only a few bytes each, so the size rounds to 0.0 MiB.
        assertTrue(text(a,R.id.status_detail).startsWith("3 files · 0.0 MiB"));
        assertTrue(shown(a,R.id.play));assertFalse(shown(a,R.id.progress));
        assertEquals("front",read(new File(files,"Data/frontend/common.bfl")));
    }

    @Test public void replaceAsksFirstThenSwapsTheData()throws IOException{
        install(files);SetupActivity a=manage();
        click(a,R.id.choose_zip);
        // With data installed, the picker does not open until the replace dialog is confirmed.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        confirm("Replace game data?");
        pick(a,zipFile("Game/Bigfiles/common.bfl","new","FrontEnd/common.bfl","f","Sounds/surface.bfl","s"));settle(a);
        assertEquals("Import complete",text(a,R.id.status_title));
        assertEquals("new",read(new File(files,"Data/game/bigfiles/common.bfl")));
        // The old data set aside during the swap must be gone once the import completes.
        assertFalse(new File(files,".data-backup").exists());
    }

    @Test public void refusesABadZipAndKeepsTheData()throws IOException{
        install(files);SetupActivity a=manage();
        click(a,R.id.choose_zip);confirm("Replace game data?");
        // An archive with only one of the three files fails, and the old data, written in its
        // original case, stays playable.
        pick(a,zipFile("Game/Bigfiles/common.bfl","only"));settle(a);
        assertEquals("Unable to import",text(a,R.id.status_title));
        assertTrue(text(a,R.id.status_detail).contains("FrontEnd/common.bfl\nSounds/surface.bfl"));
        assertEquals("game",read(new File(files,"Data/Game/Bigfiles/common.bfl")));assertTrue(shown(a,R.id.play));
    }

    @Test public void cancelWithTheButtonOrWithBack()throws IOException{
        SetupActivity a=manage();
        for(boolean back:new boolean[]{false,true}){
            // Each round uses a pipe that the import blocks on, so the cancel, whether by button
            // or by back and its dialog, arrives while the import is still running.
            PipedOutputStream writer=new PipedOutputStream();
            Uri uri=Uri.parse("content://picked/"+back);
            shadowOf(app.getContentResolver()).registerInputStream(uri,new PipedInputStream(writer));
            click(a,R.id.choose_zip);pick(a,uri);shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown(a,R.id.cancel));
            if(back){a.onBackPressed();confirm("Stop the import?");}
            else{click(a,R.id.cancel);assertEquals("Canceling …",text(a,R.id.cancel));}
            // The picked file arrives only once the import has been canceled.
            writer.write(GameDataImporterTest.zip(GameDataImporterTest.GAME));writer.close();settle(a);
            assertEquals("Import canceled",text(a,R.id.status_title));
            // No Data folder appears, since none existed before and the canceled import leaves
            // none.
            assertFalse(new File(files,"Data").exists());
        }
    }

    @Test public void missingPickerShowsADialog(){
        SetupActivity a=manage();
        // With activity checks on, Robolectric makes startActivity fail for intents that no
        // installed activity handles, as on a device without a document picker.
        shadowOf(app).checkActivities(true);
        click(a,R.id.choose_zip);
        dialog("File picker unavailable");
    }

    @Test public void playHoldsTheDataLockAgainstImports()throws IOException{
        install(files);SetupActivity a=manage();click(a,R.id.play);
        ActivityController<VrActivity> game=startGame(a);
        // The game gets the internal Data folder and the User folder under external storage.
        assertEquals("--vr --data "+new File(files,"Data")+" --user-dir "+new File(external,"User"),arguments());
        // While that game activity lives it holds the data lock, so a new manage screen cannot
        // import and hides play.
        SetupActivity busy=manage();
        assertEquals("Unable to import",text(busy,R.id.status_title));assertFalse(shown(busy,R.id.play));
        game.destroy();
        // The reverse case: while an import holds the lock, creating VrActivity throws
        // IllegalStateException.
        try(GameDataImporter.Lock importing=GameDataImporter.lock(files)){
            Intent play=new Intent(app,VrActivity.class);
            assertThrows(IllegalStateException.class,()->Robolectric.buildActivity(VrActivity.class,play).create());
        }
    }

    @Test public void diagnosticRunsWithoutTheLock()throws IOException{
        SetupActivity a=manage();click(a,R.id.diagnostic);
        startGame(a);
        // The diagnostic mode gets no data folder, and taking the lock afterwards succeeds while
        // its activity is still alive.
        assertEquals("--vr-test --user-dir "+new File(external,"User"),arguments());
        GameDataImporter.lock(files).close();
    }

    @Test public void recoversAnInterruptedImport()throws IOException{
        // Data incomplete: the backup comes back.
        install(files);
        // Sets up an import cut off mid-swap: the old data is in .data-backup, Data is empty and a
        // work folder is left behind.
        assertTrue(new File(files,"Data").renameTo(new File(files,".data-backup")));
        new File(files,"Data").mkdirs();new File(files,".import-work/payload").mkdirs();
        assertEquals("Ready to play",text(manage(),R.id.status_title));
        assertEquals("game",read(new File(files,"Data/Game/Bigfiles/common.bfl")));
        assertFalse(new File(files,".import-work").exists());
        // Data complete: the backup is stale and dropped.
        new File(files,".data-backup").mkdirs();
        assertEquals("Ready to play",text(manage(),R.id.status_title));
        assertFalse(new File(files,".data-backup").exists());
    }

    @Test public void importSurvivesAConfigurationChange()throws IOException{
        ActivityController<SetupActivity> screen=Robolectric.buildActivity(SetupActivity.class,
                launcher("SetupActivity").putExtra("manage_data",true)).setup();
        settle(screen.get());click(screen.get(),R.id.choose_zip);pick(screen.get(),zipFile(GameDataImporterTest.GAME));
        // Recreating the activity mid-import gives a new instance that still receives the running
        // import's result.
        SetupActivity after=screen.recreate().get();settle(after);
        assertEquals("Import complete",text(after,R.id.status_title));
    }

    @Test public void usesCompleteDataInTheExternalFolder()throws IOException{
        // Only the external folder has the data, and the game is started with that Data folder.
        install(external);
        startGame(open(launcher("SetupActivity")));
        assertTrue(arguments().startsWith("--vr --data "+new File(external,"Data")+" "));
    }
}
