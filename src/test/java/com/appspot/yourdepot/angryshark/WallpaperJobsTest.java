/*
 * Robolectric tests that run the live wallpaper through WallpaperHost. The host builds the service
 * and its engine, advances simulated time with run(ms), feeds touches, and exposes the drawn frame
 * through pixel counts and a mean x per colour. It also exposes named scene values such as swarms,
 * scroll and target. Tests write the default SharedPreferences before start() so the engine reads
 * them at creation, and they read the preferences back to see what the scene saved.
 */
package com.appspot.yourdepot.angryshark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.appspot.feedcontents.MainActivity;
import com.appspot.feedcontents.WallpaperHost;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The wallpaper's jobs, each through the service and its engine as Android drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperJobsTest {

    /**
     * Exact ARGB values, compared pixel by pixel in count and meanX, so they must equal the drawn
     * colours exactly.
     */
    static final int BLUE = 0xff22689c; // background0
    static final int TEAL = 0xff238a84; // lbackground0
    static final int SAND = 0xffe0c080; // the shape on background0
    static final int NEXT = 0xff3366cc; // the Next button

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    WallpaperHost host;

    @After
    public void stop() {
        host.destroy();
    }

    WallpaperHost start(boolean preview) throws Exception {
        host = new WallpaperHost(preview);
        // 400 ms lets the engine draw its first frames before a test taps or measures.
        host.run(400);
        return host;
    }

    /**
     * Sums both swarms, so the food check holds whichever swarm takes the new bubble.
     */
    static int bubbles(WallpaperHost host) throws Exception {
        return ((FishSwarm) host.scene("leftBubbles")).getFishCount()
                + ((FishSwarm) host.scene("rightBubbles")).getFishCount();
    }

    /** Drags from a bar, which is no target for the shark's lunge. */
    void drag(float x0, float y0, float x1, float y1) {
        host.touch(MotionEvent.ACTION_DOWN, x0, y0);
        host.touch(MotionEvent.ACTION_MOVE, x1, y1);
        host.touch(MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void drawsTheSceneAndItsBarsWhileVisible() throws Exception {
        prefs.edit().putInt("Energy", 80).putInt("Hunger", 30).commit();
        // Asking for at least 30 frames over 1000 ms checks that the engine keeps drawing on its
        // own while visible.
        start(false).run(1000);
        assertTrue(host.framesDrawn >= 30);
        assertTrue(host.count(BLUE, 0, 400, 480, 800) > 40000);
        assertTrue(host.count(NEXT, 358, 170, 470, 222) > 3000);
        // The region from (40,130) to (41,131) is a single pixel, which samples the energy bar's
        // colour.
        assertEquals(1, host.count(0xff00ff00, 40, 130, 41, 131)); // energy 80: green
        assertEquals(1, host.count(0xffffff00, 440, 130, 441, 131)); // hunger 30: yellow

        host.engine.onVisibilityChanged(false);
        // Once the engine is hidden, the frame counter must not move during another second of run
        // time.
        int drawn = host.framesDrawn;
        host.run(1000);
        assertEquals(drawn, host.framesDrawn);
    }

    @Test
    public void tapOnTheWaterLungesAndCracksTheGlass() throws Exception {
        prefs.edit().putInt("Hunger", 100).commit(); // a full shark hunts no food
        start(false).tap(240, 600);
        // Energy is 54 right after the tap, before any time runs, so the lunge writes it at once;
        // button taps elsewhere leave it at 50.
        assertEquals(54, prefs.getInt("Energy", 0));
        // 1500 ms gives the lunge time to reach the glass, which plays the sound and vibrates for
        // 100 ms.
        host.run(1500);
        assertTrue(WallpaperHost.sounds().wasResourcePlayed(R.raw.glassbreak));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void foodButtonAddsABubbleThatTheSharkEats() throws Exception {
        start(false);
        int before = bubbles(host);
        host.tap(60, 268);
        assertEquals(before + 1, bubbles(host));
        // Polls in 200 ms steps, up to 120 simulated seconds, until Hunger leaves its default of
        // 50; eating one bubble then reads 55, a rise of 5.
        for (int i = 0; i < 600 && prefs.getInt("Hunger", 50) == 50; i++) {
            host.run(200);
        }
        assertEquals(55, prefs.getInt("Hunger", 0));
    }

    /** Leaves one still bubble in a swarm, at (x, y) of the background. */
    Trajectory place(String swarm, float x, float y) throws Exception {
        // The swarm's private list is reached by reflection so a test can fix exact bubble
        // positions.
        Field fish = FishSwarm.class.getDeclaredField("fish");
        fish.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Trajectory> bubbles = (List<Trajectory>) fish.get(host.scene(swarm));
        bubbles.clear();
        bubbles.add(new Trajectory(x, y, 0));
        // Returns the stored instance so callers can check identity with assertSame.
        return bubbles.get(0);
    }

    @Test
    public void theSharkHuntsTheNearerOfTwoBubbles() throws Exception {
        // Manual mode keeps the background from sliding, so the placed bubbles stay where the test
        // put them.
        prefs.edit().putBoolean("auto_slide", false).commit();
        Trajectory shark = ((SharkAnimation) start(false).scene("world")).getFirstShark();
        // Converts the shark's screen position to background coordinates: subtract the scroll, and
        // add half the height the background exceeds the screen by (a 200 px excess adds 100).
        float x = shark.getX() - (Integer) host.scene("scrollX");
        float y = shark.getY() + ((Integer) host.scene("bgHeight") - WallpaperHost.HEIGHT) / 2;
        // The near bubble is about 28 px away (20, 20) and the other about 201 px (20, −200), so
        // the choice is unambiguous.
        Trajectory near = place("leftBubbles", x + 20, y + 20);
        place("rightBubbles", x + 20, y - 200);
        for (int i = 0; i < 500 && host.scene("target") == null; i++) {
            host.run(40);
        }
        assertSame(near, host.scene("target"));
    }

    @Test
    public void nextButtonSavesAndShowsTheNextBackground() throws Exception {
        // (410, 195) lies inside the Next button's pixel box.
        start(false).tap(410, 195);
        assertEquals(50, prefs.getInt("Energy", 50)); // a button is no lunge
        host.run(100);
        assertEquals(R.drawable.lbackground0, prefs.getInt("current_bckg", 0));
        assertTrue(host.count(TEAL, 0, 400, 480, 800) > 40000);
        // Destroying and restarting shows the choice survives through the saved current_bckg
        // rather than engine state.
        host.destroy();

        start(false);
        assertTrue(host.count(TEAL, 0, 400, 480, 800) > 40000);
    }

    @Test
    public void manualModeLetsAHorizontalDragPanTheBackground() throws Exception {
        // The first tap at this button turns auto_slide off; the second tap further down turns it
        // back on.
        start(false).tap(60, 195);
        assertFalse(prefs.getBoolean("auto_slide", true));
        assertEquals(50, prefs.getInt("Energy", 50));
        host.run(40);
        float x0 = host.meanX(SAND);
        // A 100 px leftward drag at bar height, so the shark has nothing to lunge at.
        drag(440, 90, 340, 90);
        host.run(40);
        float x1 = host.meanX(SAND);
        assertTrue(x0 - x1 > 40);

        host.tap(60, 195); // back to auto slide
        host.run(40);
        drag(440, 90, 340, 90);
        host.run(40);
        // With auto slide back on, the same drag moves the shape by less than 5 px.
        assertTrue(Math.abs(host.meanX(SAND) - x1) < 5);
    }

    @Test
    public void homeScreenScrollingPansTheBackground() throws Exception {
        // xOffset moves from 0 to 1 in steps of 0.25, from the first home page to the last.
        start(false).engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
        host.run(40);
        float x0 = host.meanX(SAND);
        host.engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
        host.run(40);
        assertTrue(x0 - host.meanX(SAND) > 100);
    }

    @Test
    public void skinButtonWithoutTheSkinOpensItsStorePage() throws Exception {
        start(false).tap(60, 350);
        assertTrue(prefs.getBoolean("skin_preffered", false));
        assertEquals(50, prefs.getInt("Energy", 50));
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.appspot.yourdepot.angryshark.christmas",
                market.getDataString());
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an activity, as a wallpaper's is.
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void previewHidesTheButtonsAndABarOpensTheSettings() throws Exception {
        start(true);
        // No Next pixels anywhere on the screen means preview draws no buttons.
        assertEquals(0, host.count(NEXT, 0, 0, 480, 800));
        host.tap(40, 90);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void soundPlaysOnlyWhenEnabled() throws Exception {
        // One food tap must play both the button click and the bubble sound.
        start(false).tap(60, 268);
        assertTrue(WallpaperHost.sounds().wasResourcePlayed(R.raw.bubble_sound));
        assertTrue(WallpaperHost.sounds().wasResourcePlayed(R.raw.button));
        host.destroy();

        prefs.edit().putBoolean("sound_enabled", false).commit();
        start(false).tap(60, 268);
        assertFalse(WallpaperHost.sounds().wasResourcePlayed(R.raw.bubble_sound));
        assertFalse(WallpaperHost.sounds().wasResourcePlayed(R.raw.button));
    }

    @Test
    public void settingsReachTheRunningScene() throws Exception {
        // A full shark ignores food, so the tap lunges at the glass as in the lunge test.
        prefs.edit().putInt("Hunger", 100).commit();
        start(false);
        // The setting is toggled through the real settings screen after the scene has started, so
        // the running engine must pick up the change.
        WallpaperHost.clickSetting(Robolectric.setupActivity(MainActivity.class),
                "vibration_enabled");
        assertFalse(prefs.getBoolean("vibration_enabled", true));
        host.tap(240, 600);
        host.run(1500);
        assertTrue(WallpaperHost.sounds().wasResourcePlayed(R.raw.glassbreak));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The glass still breaks with sound, but the vibrator records 0 ms.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }
}
