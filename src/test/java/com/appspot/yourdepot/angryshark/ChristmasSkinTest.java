/*
 * Registers a skin package with Robolectric's package manager and adds the built
 * target/christmas-skin.ap_ to its resources. It then runs the wallpaper and judges the screen by
 * counting pixels of the skin's background colour, its white particles and the normal background.
 * One test starts with the skin preferred and taps a button to turn it off; the other turns an
 * installed skin on by tapping, without opening the store.
 */
package com.appspot.yourdepot.angryshark;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.appspot.feedcontents.WallpaperHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The Christmas skin, with the stand-in skin package of stubs/ installed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChristmasSkinTest {

    static final String SKIN = "com.appspot.yourdepot.angryshark.christmas";
    static final int SKIN_RED = 0xff960a0a; // xmasback0
    static final int SNOW = 0xffffffff; // the skin's particles

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    WallpaperHost host;

    @Before
    public void installSkin() throws Exception {
        PackageInfo skin = new PackageInfo();
        skin.packageName = SKIN;
        skin.applicationInfo = new ApplicationInfo();
        skin.applicationInfo.packageName = SKIN;
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(skin);
        // The skin's art is read from this file, which the build must have produced.
        pm.getResourcesForApplication(SKIN).getAssets()
                .addAssetPath(new File("target/christmas-skin.ap_").getAbsolutePath());
    }

    @After
    public void stop() {
        // Every test must set host, or this throws NullPointerException.
        host.destroy();
    }

    @Test
    public void preferredSkinShowsItsArtUntilTheIconButtonTurnsItOff() throws Exception {
        // The key is spelled skin_preffered and must match exactly.
        prefs.edit().putBoolean("skin_preffered", true).commit();
        host = new WallpaperHost(false);
        host.run(8000);
        // More than 40000 of the 192000 pixels in the lower half, 480 by 400, must show the skin
        // colour.
        assertTrue(host.count(SKIN_RED, 0, 400, 480, 800) > 40000);
        assertTrue(host.count(SNOW, 130, 0, 350, 800) > 50);

        host.tap(36, 350);
        host.run(100);
        assertFalse(prefs.getBoolean("skin_preffered", true));
        assertTrue(host.count(WallpaperJobsTest.BLUE, 0, 400, 480, 800) > 40000);
    }

    @Test
    public void skinButtonTurnsAnInstalledSkinOnWithoutTheStore() throws Exception {
        host = new WallpaperHost(false);
        host.run(400);
        host.tap(60, 350);
        host.run(100);
        assertTrue(prefs.getBoolean("skin_preffered", false));
        // No activity was started, so the installed skin did not send the user to the store.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(host.count(SKIN_RED, 0, 400, 480, 800) > 40000);
    }
}
