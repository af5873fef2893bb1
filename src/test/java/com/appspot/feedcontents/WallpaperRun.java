/*
 * A single JUnit test that drives WallpaperHost through three seconds of frames, a tap at 240, 600
 * and one more second. It then saves the frame bitmap as a full-quality PNG and prints the frame
 * count with the stored energy and hunger.
 */
package com.appspot.feedcontents;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: runs the real wallpaper service as Android would, lets it draw, taps the
 * water once and writes the last frame to target/wallpaper.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperRun {

    @Test
    public void run() throws Exception {
        WallpaperHost host = new WallpaperHost(false);
        host.run(3000);
        host.tap(240, 600);
        host.run(1000);
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
            host.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The 50 shown is only the default for a key that was never saved.
        System.out.println("Frames drawn: " + host.framesDrawn + ", saved energy: "
                + prefs.getInt("Energy", 50) + ", saved hunger: " + prefs.getInt("Hunger", 50)
                + "; last frame in target/wallpaper.png");
        host.destroy();
    }
}
