package com.miravo.clip.library.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the program as Android would, with Robolectric as its host (README: "Start"): the backend stand-in,
 * the MAMS URL setting pointing at it, the launcher activity SplashActivity and MainActivity's first screen,
 * whose visible texts are printed and whose picture is saved as target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        App app = new App();
        System.out.println("Backend stand-in: " + app.server.url());
        MainActivity main = app.launch();

        View screen = main.getWindow().getDecorView().getRootView();
        System.out.println("First screen: " + main.getSupportFragmentManager().findFragmentById(com.miravo.clip.library.R.id.frame_container));
        for (String text : App.texts(screen))
        {
            System.out.println("  " + text);
        }

        // A view that has not been laid out measures 0, and createBitmap rejects a width or height
        // of 0. The image is therefore at least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
        app.stop();
    }
}
