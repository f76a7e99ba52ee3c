/*
 * Stand-in for SDL's Java glue, which no registry here serves. The real SDLActivity loads the
 * native engine's libraries and runs its main with the subclass's arguments; this one only takes
 * both from the subclass when the activity is created and logs them, so that VrActivity's own code
 * runs. Nothing is loaded or run beyond that.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    /**
     * Names no libraries, whereas SDL's own default lists its SDL and main libraries for loading.
     */
    protected String[] getLibraries(){return new String[0];}
    protected String[] getArguments(){return new String[0];}
    @Override protected void onCreate(Bundle saved){
        super.onCreate(saved);
        Log.i("SDL","libraries: "+String.join(" ",getLibraries()));
        Log.i("SDL","arguments: "+String.join(" ",getArguments()));
    }
}
