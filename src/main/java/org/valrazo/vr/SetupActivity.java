/*
 * Shows the setup screen for importing game data and launching the game, driven by an
 * ImportController kept across configuration changes as the non-configuration instance. Every
 * controller publish reaches render, which maps the State onto texts, colors, progress and button
 * state. The choose button opens the system document picker, and onActivityResult passes the
 * picked Uri to the controller. Play and diagnostic start VrActivity and finish this task. On a
 * normal first launch with data installed, render starts the game by itself once the initial check
 * ends.
 */
package org.valrazo.vr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class SetupActivity extends Activity {
    private static final int PICK_ZIP=41;
    private ImportController controller;
    private TextView status,detail,percent;
    private ProgressBar progress;
    private Button choose,play,diagnostic,cancel;
    private boolean autoStart,launched;

    @Override public void onCreate(Bundle saved){
        super.onCreate(saved);
        setContentView(R.layout.setup);
        status=findViewById(R.id.status_title);detail=findViewById(R.id.status_detail);
        percent=findViewById(R.id.progress_label);progress=findViewById(R.id.progress);
        choose=findViewById(R.id.choose_zip);play=findViewById(R.id.play);
        diagnostic=findViewById(R.id.diagnostic);cancel=findViewById(R.id.cancel);
        // autoStart holds only on a fresh launch with no saved state, without the manage_data
        // extra, and when the component's class name does not end in DataSetup; any manual choice
        // clears it.
        autoStart=saved==null&&!getIntent().getBooleanExtra("manage_data",false)
                &&!getComponentName().getClassName().endsWith("DataSetup");
        // Reuses the controller kept across a configuration change so a running import continues;
        // otherwise a new one starts the data check.
        controller=(ImportController)getLastNonConfigurationInstance();
        if(controller==null)controller=new ImportController(this);
        choose.setOnClickListener(v->{
            autoStart=false;
            // When data is already installed, a confirmation dialog comes first because an import
            // would replace it.
            if(controller.installed()){new AlertDialog.Builder(this).setTitle(R.string.replace_title)
                    .setMessage(R.string.replace_message).setNegativeButton(R.string.back,null)
                    .setPositiveButton(R.string.select_zip,(dialog,which)->pickZip()).show();}else pickZip();
        });
        play.setOnClickListener(v->launchGame(false));
        diagnostic.setOnClickListener(v->launchGame(true));
        // The button stays disabled with a canceling label until render sees a non-busy state and
        // restores it.
        cancel.setOnClickListener(v->{controller.cancel();cancel.setEnabled(false);
            cancel.setText(R.string.canceling);});
        controller.attach(this::render);
    }

    private void render(){
        // Ignores callbacks that arrive after the game was launched or while the activity is
        // finishing.
        if(isFinishing()||launched)return;
        ImportController.State state=controller.state();
        status.setText(state.title);detail.setText(state.detail);
        status.setTextColor(Color.parseColor(state.error?"#FFB5A7":state.success?"#88E3B2":"#F2F5FA"));
        progress.setVisibility(state.busy?View.VISIBLE:View.GONE);percent.setVisibility(state.busy?View.VISIBLE:View.GONE);
        progress.setIndeterminate(state.total<=0);
        // The multiply happens before the divide in long arithmetic and the result is capped at
        // 100; e.g. done 50 of total 200 gives 5000/200 = 25.
        int value=state.total>0?(int)Math.min(100,state.done*100/state.total):0;
        progress.setProgress(value);
        percent.setText(state.total>0?getString(R.string.progress_percent,value):getString(R.string.please_wait));
        choose.setEnabled(!state.busy);diagnostic.setEnabled(!state.busy);
        // Play shows only when idle, when the last failure was not Busy, and when data is
        // installed.
        play.setVisibility(!state.busy&&!controller.blocked&&controller.installed()?View.VISIBLE:View.GONE);
        // Cancel is hidden during the initial check and the finishing phase, recognised by their
        // exact titles.
        cancel.setVisibility(state.busy&&!state.title.equals("Checking game data")
                &&!state.title.equals("Finishing import")?View.VISIBLE:View.GONE);
        if(!state.busy){cancel.setEnabled(true);cancel.setText(R.string.cancel_import);}
        choose.setText(controller.installed()?R.string.replace_data:R.string.choose_zip);
        // Keeps the screen on while busy so the device does not sleep during a long import.
        if(state.busy)getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Auto-launch is tried once, on the first idle state, and goes ahead only when that state
        // is not an error and data is installed.
        if(!state.busy&&autoStart){autoStart=false;if(!state.error&&controller.installed())launchGame(false);}
    }

    private void pickZip(){
        // The type stays open while ZIP-like MIME types are listed, and only local documents are
        // offered.
        Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/zip","application/x-zip-compressed","application/octet-stream"})
                .putExtra(Intent.EXTRA_LOCAL_ONLY,true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If no activity handles the picker intent, a dialog explains this instead of the
        // exception escaping.
        try{startActivityForResult(intent,PICK_ZIP);}catch(ActivityNotFoundException error){
            new AlertDialog.Builder(this).setTitle(R.string.picker_unavailable).setMessage(R.string.picker_unavailable_message)
                    .setPositiveButton(R.string.ok,null).show();
        }
    }

    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        if(request==PICK_ZIP&&result==RESULT_OK&&data!=null&&data.getData()!=null){
            autoStart=false;controller.start(data.getData());
        }
    }

    private void launchGame(boolean diagnosticMode){
        // launched prevents a second launch and also makes render ignore later updates.
        if(controller.state().busy||launched)return;launched=true;
        startActivity(new Intent(this,VrActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory("com.oculus.intent.category.VR").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("vr_test",diagnosticMode));
        finishAndRemoveTask();
    }

    @Override public Object onRetainNonConfigurationInstance(){return controller;}
    @Override public void onBackPressed(){
        // While busy, Back asks whether to cancel the import instead of leaving.
        if(controller.state().busy){
            new AlertDialog.Builder(this).setTitle(R.string.cancel_title).setMessage(R.string.cancel_message)
                    .setNegativeButton(R.string.keep_importing,null).setPositiveButton(R.string.cancel,
                    (dialog,which)->controller.cancel()).show();
        }else super.onBackPressed();
    }
    /**
     * Always detaches so the controller drops this activity, but closes it only when the activity
     * is really going away, not during a configuration change.
     */
    @Override protected void onDestroy(){if(controller!=null){controller.detach();if(!isChangingConfigurations())controller.close();}
        super.onDestroy();}
}
