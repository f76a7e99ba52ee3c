/*
 * Starts the native game through SDL and builds its command-line arguments from the app's data and
 * user directories. A normal launch holds the importer's data lock until onDestroy, while
 * diagnostic mode skips both the lock and the data directory.
 */
package org.valrazo.vr;

import java.io.File;
import java.io.IOException;

import org.libsdl.app.SDLActivity;

public final class VrActivity extends SDLActivity {
    private GameDataImporter.Lock dataLock;
    @Override protected String[] getLibraries(){return new String[]{"openxr_loader","SDL3","main"};}
    @Override protected String[] getArguments(){
        // Falls back to internal storage when external files are unavailable.
        File external=getExternalFilesDir(null);if(external==null)external=getFilesDir();
        File data=GameDataImporter.dataDirectory(getFilesDir(),external);
        File user=new File(external,"User");user.mkdirs();
        if(getIntent().getBooleanExtra("vr_test",false))
            return new String[]{"--vr-test","--user-dir",user.getAbsolutePath()};
        // The lock is taken once per activity; if it cannot be taken, the IOException becomes an
        // IllegalStateException that says an import is running.
        try{if(dataLock==null)dataLock=GameDataImporter.lock(getFilesDir());}
        catch(IOException error){throw new IllegalStateException(
                "Game data is being imported. Please finish the import first.",error);}
        return new String[]{"--vr","--data",data.getAbsolutePath(),"--user-dir",user.getAbsolutePath()};
    }
    @Override protected void onDestroy(){super.onDestroy();
        if(dataLock!=null)try{dataLock.close();}catch(IOException ignored){}}
}
