/*
 * Renders the launcher and seven sound screens to PNG files so they can be looked at, one screen
 * at a time. tour starts each screen through ScreenDriver, draws it and finishes it before
 * launching the next. draw paints the window's decor view into a bitmap of the view's own size and
 * writes that bitmap out.
 */
package com.nordaria.realanimalsounds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, as the README says: the launcher, then each sound screen,
 * each drawn to target/screens/NAME.png. It asserts nothing; the test command
 * does not run it (the class name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour {

    @Test
    public void tour() throws IOException {
        // setupActivity takes the launcher through create, start and resume, so it is laid out
        // before it is drawn.
        draw(Robolectric.setupActivity(MainActivity.class), "MainActivity");
        for (Class<? extends Activity> screen : Arrays.asList(Audio55857.class, Audio55859.class,
                Audio55861.class, Audio55864.class, Audio55865.class, Audio55866.class, Audio55867.class)) {
            // Started from the launcher with its services, as ScreenDriver runs it
            ScreenDriver<? extends Activity> run = ScreenDriver.launch(screen);
            draw(run.screen(), screen.getSimpleName());
            run.finish();
        }
    }

    private static void draw(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
