/*
 * Robolectric checks of the shark world. Fish bounce one frame diagonal beyond each swarm edge,
 * and the nearest-fish search keeps to a safe area. The shark's bite runs through its frames, and
 * a Trajectory centres and heads as its velocity says. Stats cap at 100, the food buttons stop at
 * 20 bubbles and a vertical drag stays bounded. Frames are sized ColorDrawables, and a few checks
 * read private fields by reflection.
 */
package com.appspot.yourdepot.angryshark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.appspot.feedcontents.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** The rules of the shark's world that the wallpaper's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharkRulesTest {

    /**
     * Size comes only from the bounds, since a ColorDrawable has no intrinsic size.
     */
    static Drawable[] frames(int count, int width, int height) {
        Drawable[] frames = new Drawable[count];
        for (int i = 0; i < count; i++) {
            frames[i] = new ColorDrawable();
            frames[i].setBounds(0, 0, width, height);
        }
        return frames;
    }

    /** Spawns a fish (at y = 10 in a swarm 30 high) and moves it to x, y. */
    static Trajectory spawn(FishSwarm swarm, float x, float y) {
        swarm.spawn(0, 0);
        // Earlier fish must already sit outside this box, or the search may return one of them
        // instead of the new fish.
        Trajectory fish = swarm.findNearest(0, 10, new Rect(-1000, -1000, 2000, 40));
        fish.setX(x);
        fish.setY(y);
        return fish;
    }

    @Test
    public void fishTurnAroundOneDiagonalBeyondEachEdge() {
        FishSwarm swarm = new FishSwarm(200, 30, 0);
        swarm.setFrames(frames(3, 30, 40)); // a diagonal of 50
        Trajectory fish = spawn(swarm, -45, 75);
        fish.setVelocityX(-10);
        fish.setVelocityY(10);
        swarm.update();
        // From -45, 75 with velocity -10, 10 the fish would reach -55, 85. Instead x stops at -50,
        // one diagonal left of 0, and y stops at 80, one diagonal below 30, and both velocities
        // reverse.
        assertEquals(-50, fish.getX(), 0);
        assertEquals(10, fish.getVelocityX(), 0);
        assertEquals(80, fish.getY(), 0);
        assertEquals(-10, fish.getVelocityY(), 0);

        fish.setX(245);
        fish.setY(-45);
        swarm.update();
        // Likewise 255 stops at 250, one diagonal beyond the width of 200, and -55 stops at -50.
        assertEquals(250, fish.getX(), 0);
        assertEquals(-10, fish.getVelocityX(), 0);
        assertEquals(-50, fish.getY(), 0);
        assertEquals(10, fish.getVelocityY(), 0);
    }

    @Test
    public void nearestFishIsSoughtInsideTheSafeAreaOnly() {
        FishSwarm swarm = new FishSwarm(1000, 30, 0);
        swarm.setFrames(frames(3, 30, 40));
        Trajectory a = spawn(swarm, 100, 100);
        Trajectory b = spawn(swarm, 300, 300);
        spawn(swarm, 5, 200); // within 10 px of the left edge
        Rect safe = new Rect(0, 0, 400, 400);
        // The fish at 5, 200 is nearest to 0, 200 but lies within 10 px of the safe area's edge,
        // so a at 100, 100 wins.
        assertSame(a, swarm.findNearest(0, 200, safe));
        a.setX(500);
        assertSame(b, swarm.findNearest(0, 200, safe));
        swarm.removeFish(b);
        assertNull(swarm.findNearest(0, 200, safe));
    }

    @Test
    public void sharkIdlesBeforeTheBiteFramesAndABiteLandsThenEnds() {
        SharkAnimation world = new SharkAnimation(480, 800);
        world.setFrames(frames(20, 180, 90));
        world.spawn();
        Trajectory shark = world.getFirstShark();
        shark.setFrame(SharkAnimation.BITESTARTFRAME - 1);
        world.animate();
        // A shark that is not launched wraps to frame 0 instead of entering the bite frames.
        assertEquals(0, shark.getFrame());

        shark.setLaunched(true);
        shark.setFrame(17);
        // From frame 17 a launched shark lands and the delay drops to 60. It plays on to frame 19,
        // the last of 20, then returns to 0, unlaunched, with a delay of 200.
        world.animate();
        assertTrue(shark.isLanded());
        assertEquals(60, world.getDelay());
        world.animate();
        assertEquals(19, shark.getFrame());
        world.animate();
        assertEquals(0, shark.getFrame());
        assertFalse(shark.isLaunched());
        assertEquals(200, world.getDelay());
    }

    @Test
    public void trajectoryCentresOffCentreAndHeadsAlongItsVelocity() throws Exception {
        Trajectory t = new Trajectory(0, 0, 3);
        t.centerAt(100, 100, 90, 80);
        assertEquals(50, t.getX(), 0.001);
        // Both coordinates land at 50, not at the 55 and 60 that subtracting half of 90 and 80
        // from 100 would give.
        assertEquals(50, t.getY(), 0.001);

        Field angle = Trajectory.class.getDeclaredField("angle");
        angle.setAccessible(true);
        t.setVelocityY(3);
        // The private angle reads 135 after the y velocity is set to 3, and 45 once the x velocity
        // turns to -3.
        assertEquals(135, angle.getFloat(t), 0.001);
        t.setVelocityX(-3);
        assertEquals(45, angle.getFloat(t), 0.001);
    }

    @Test
    public void statsLoadFiftyWhenAbsentAndCapAtAHundred() {
        // A separate preferences file named stats is used, not the default one.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("stats", 0);
        SharkStats stats = new SharkStats();
        stats.load(prefs);
        assertEquals(50, stats.getEnergy());
        assertEquals(50, stats.getHunger());
        stats.setEnergy(104);
        stats.setHunger(130);
        // Values above 100 are capped and written straight to the preferences under Energy and
        // Hunger.
        assertEquals(100, stats.getEnergy());
        assertEquals(100, prefs.getInt("Energy", 0));
        assertEquals(100, stats.getHunger());
        assertEquals(100, prefs.getInt("Hunger", 0));
    }

    @Test
    public void foodButtonsStopAtTwentyBubbles() throws Exception {
        WallpaperHost host = new WallpaperHost(false);
        host.run(400);
        for (int i = 0; i < 20; i++) {
            // Forty taps over both food buttons still leave only 20 bubbles.
            host.tap(60, 268);
            host.tap(420, 268);
        }
        assertEquals(20, WallpaperJobsTest.bubbles(host));
        host.destroy();
    }

    @Test
    public void verticalDragStaysWithinTheOverhangAndEasesBack() throws Exception {
        WallpaperHost host = new WallpaperHost(false);
        host.run(400);
        // The overhang is half the background's extra height, e.g. a 1000-pixel background on the
        // 800-pixel surface gives 100.
        int overhang = ((int) host.scene("bgHeight") - WallpaperHost.HEIGHT) / 2;
        host.touch(MotionEvent.ACTION_DOWN, 40, 90);
        host.touch(MotionEvent.ACTION_MOVE, 40, 590);
        // A 500-pixel drag down clamps at the overhang, and dragging up to -500 clamps at its
        // negative.
        assertEquals(overhang, host.scene("scrollY"));
        host.touch(MotionEvent.ACTION_MOVE, 40, -500);
        assertEquals(-overhang, host.scene("scrollY"));
        host.touch(MotionEvent.ACTION_UP, 40, -500);
        host.run(400);
        // After release the scroll eases back, up from the lower limit.
        assertTrue((int) host.scene("scrollY") > -overhang);
        host.destroy();
    }
}
