/*
 * Runs game-data setup and ZIP imports on one background thread and exposes the outcome as an
 * immutable State snapshot that a UI observer rereads. The constructor queues a recovery-and-check
 * task and start queues an import; each task ends by publishing a new State. publish stores the
 * snapshot and then posts the observer callback to the main thread, so the observer reads state()
 * there instead of receiving it as an argument. cancel sets a flag that the import checks through
 * a supplier, and close also detaches the observer and shuts the worker down.
 */
package org.valrazo.vr;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ImportController {
    /**
     * busy, success and error pick the screen mode, and done over total gives progress; a total of
     * 0 means no known size.
     */
    static final class State {
        final boolean busy;
        final boolean success;
        final boolean error;
        final String title;
        final String detail;
        final long done;
        final long total;
        State(boolean busy,boolean success,boolean error,String title,String detail,long done,long total){
            this.busy=busy;this.success=success;this.error=error;this.title=title;
            this.detail=detail;this.done=done;this.total=total;
        }
    }

    final Context context;
    /**
     * Set only by failed, true when the failure was GameDataImporter.Busy, and reset by start; the
     * UI reads it on the main thread.
     */
    volatile boolean blocked;
    private final Handler main=new Handler(Looper.getMainLooper());
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * Starts busy so the UI shows a checking message until the constructor's worker task publishes
     * the first real state.
     */
    private volatile State state=new State(true,false,false,"Checking game data",
            "Checking your existing installation …",0,0);
    /**
     * Written on the main thread by cancel and read on the worker through the supplier handed to
     * the importer.
     */
    private volatile boolean canceled;
    private Runnable observer;
    /**
     * Uptime in milliseconds of the last progress publish; reset by start and updated on the
     * worker.
     */
    private long lastProgress;

    ImportController(Context context){
        // Holds the application context because the controller is kept across configuration
        // changes and must not pin an activity.
        this.context=context.getApplicationContext();
        worker.execute(()->{
            try{
                // recover runs before installed() is checked, so the reported status reflects the
                // files directory after recovery.
                GameDataImporter.recover(this.context.getFilesDir());
                publish(new State(false,false,false,
                        installed()?"Ready to play":"Add your game data",
                        installed()?"Your PC game data is already installed on this Quest."
                                :"Select a ZIP of your own PC game installation.",0,0));
            }catch(IOException error){failed(error);}
        });
    }

    boolean installed(){
        return GameDataImporter.installed(
                GameDataImporter.dataDirectory(context.getFilesDir(),context.getExternalFilesDir(null)));
    }
    State state(){return state;}

    /**
     * Runs the observer once at once, so a newly attached UI renders the current state without
     * waiting for the next publish.
     */
    void attach(Runnable observer){
        this.observer=observer;
        observer.run();
    }
    void detach(){observer=null;}

    private void publish(State next){
        state=next;
        // The observer is read inside the posted runnable, so a detach between publish and
        // delivery drops the callback.
        main.post(()->{Runnable current=observer;if(current!=null)current.run();});
    }

    void start(Uri source){
        // A second start while the check or an import is busy is ignored; the flags are reset only
        // after this guard, so a running import's cancel request is kept.
        if(state.busy)return;
        canceled=false;
        blocked=false;
        lastProgress=0;
        publish(new State(true,false,false,"Opening ZIP","Opening the selected file …",0,0));
        worker.execute(()->{
            try{
                // -1 marks an unknown size when the provider reports no SIZE value.
                long size=-1;
                try(Cursor cursor=context.getContentResolver().query(source,
                        new String[]{OpenableColumns.SIZE},null,null,null)){
                    if(cursor!=null&&cursor.moveToFirst()&&!cursor.isNull(0))size=cursor.getLong(0);
                }
                InputStream input=context.getContentResolver().openInputStream(source);
                if(input==null)throw new IOException("Could not open the ZIP. Please select it again.");
                GameDataImporter.Result result=GameDataImporter.run(input,size,
                        context.getFilesDir(),(title,done,length,detail)->{
                            // Throttle progress updates unless the phase title changes
                            long now=SystemClock.uptimeMillis();
                            // Drops updates within 100 ms of the last publish while the title is
                            // unchanged; e.g. updates at 0, 40 and 120 ms with one title publish
                            // at 0 and 120, but a new title at 40 publishes at once.
                            if(now-lastProgress<100&&state.title.equals(title))return;
                            lastProgress=now;
                            publish(new State(true,false,false,title,detail,done,length));
                        },()->canceled);
                // On success, done and total are both the byte count, so the progress reads full.
                publish(new State(false,true,false,"Import complete",
                        result.files+" files · "+GameDataImporter.size(result.bytes)+
                                "\nYou can now play. You can delete the original ZIP from Downloads when "+
                                "you no longer need it.",result.bytes,result.bytes));
                Log.i("ValraZo-Import","Import complete: "+result.files+" files, "+
                        result.bytes+" bytes");
            }catch(GameDataImporter.Canceled cancellation){
                // Cancellation is reported as a neutral, non-error state carrying the importer's
                // message.
                publish(new State(false,false,false,"Import canceled",cancellation.getMessage(),0,0));
            }catch(Exception error){failed(error);}
        });
    }

    void cancel(){canceled=true;}
    void close(){canceled=true;detach();worker.shutdown();}

    private void failed(Exception error){
        // blocked is recomputed on every failure, so a later failure that is not Busy clears it.
        blocked=error instanceof GameDataImporter.Busy;
        Log.w("ValraZo-Import","Import/setup failed",error);
        String detail=error.getMessage();
        // Only IOException messages reach the user; other exceptions, or a null message, get a
        // generic hint.
        if(detail==null||!(error instanceof IOException))
            detail="Could not read this file. Select a local ZIP from Downloads and try again.";
        publish(new State(false,false,true,"Unable to import",detail,0,0));
    }
}
