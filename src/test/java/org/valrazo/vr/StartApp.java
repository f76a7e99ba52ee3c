/*
 * Builds and sets up the screen from a launcher intent and waits with SetupActivityTest.settle
 * until its check has finished. It then prints the visible texts depth-first and draws the decor
 * view into an ARGB bitmap written as a PNG.
 */
package org.valrazo.vr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. It opens the app in Robolectric as the launcher does,
 * prints what the screen shows and saves it as target/setup.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start()throws IOException{
        SetupActivity screen=Robolectric.buildActivity(SetupActivity.class,SetupActivityTest.launcher("SetupActivity")).setup().get();
        // The startup check runs on the import worker.
        SetupActivityTest.settle(screen);
        View root=screen.getWindow().getDecorView();
        print(root);
        // The decor view has its laid-out size once setup has run, and NATIVE graphics mode lets
        // draw produce real pixels.
        Bitmap shot=Bitmap.createBitmap(root.getWidth(),root.getHeight(),Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try(FileOutputStream out=new FileOutputStream("target/setup.png")){shot.compress(Bitmap.CompressFormat.PNG,100,out);}
    }
    private static void print(View view){
        // A hidden view is skipped together with everything inside it.
        if(view.getVisibility()!=View.VISIBLE)return;
        if(view instanceof TextView)System.out.println("["+view.getClass().getSimpleName()+"] "+((TextView)view).getText());
        if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++)print(((ViewGroup)view).getChildAt(i));
    }
}
