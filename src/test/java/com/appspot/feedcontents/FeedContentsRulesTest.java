/*
 * Robolectric checks of the shared wallpaper pieces: where a sprite counts as hit, how a scene
 * picks its next image, how the ripple mesh spreads while its border stays fixed, and when sound
 * effects play. The mesh check reads RippleMesh's private static vertex array by reflection. The
 * sound check reads the shadow of SoundEffects' private pool through WallpaperHost.
 */
package com.appspot.feedcontents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.MotionEvent;

import com.appspot.yourdepot.angryshark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;

/** The rules of the library parts that the wallpaper's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedContentsRulesTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void spriteHitsInsideItsLastDrawnPlaceOnly() {
        DrawableSprite sprite = new DrawableSprite();
        assertFalse(sprite.contains(1, 1)); // the default size is empty
        ShapeDrawable shape = new ShapeDrawable();
        shape.setIntrinsicWidth(40);
        shape.setIntrinsicHeight(20);
        sprite.setDrawable(shape);
        assertTrue(sprite.contains(1, 1)); // not drawn yet: at 0, 0

        // Drawn at 10, 20, the 40 by 20 box counts only points strictly inside its edges: 11, 21
        // and 49, 39 hit, while points on x = 10, x = 50, y = 20 or y = 40 miss, and the old place
        // at 0, 0 is forgotten.
        sprite.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), 10, 20);
        assertTrue(sprite.contains(11, 21));
        assertTrue(sprite.contains(49, 39));
        assertFalse(sprite.contains(10, 30));
        assertFalse(sprite.contains(50, 30));
        assertFalse(sprite.contains(30, 20));
        assertFalse(sprite.contains(30, 40));
        assertFalse(sprite.contains(1, 1));
    }

    @Test
    public void imagesChangeAtRandomOrInTurnWithinTheFrameCount() {
        // A scene with three images whose touch and size hooks do nothing; advanceImage below gets
        // a null canvas, so only the image index is checked.
        ShakeWallpaperBase wallpaper = new ShakeWallpaperBase() {
            { frameCount = 3; }
            @Override public void onTouch(MotionEvent event, boolean preview) { }
            @Override public void onSizeChanged(int w, int h) { }
        };
        wallpaper.init(app);
        wallpaper.initPending = false;
        wallpaper.setActive(true);
        for (int i = 0; i < 12; i++) {
            if (i == 6) {
                wallpaper.randomMode = false;
            }
            int before = wallpaper.getImageIndex();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            wallpaper.advanceImage(null, false);
            assertTrue(wallpaper.getImageIndex() < 3);
            // Random mode must never pick the same image twice in a row; from step six on, in-turn
            // mode wraps, so index 2 is followed by 0.
            assertNotEquals(before, wallpaper.getImageIndex());
            if (i >= 6) {
                assertEquals((before + 1) % 3, wallpaper.getImageIndex());
            }
        }
    }

    static float[] vertices() throws Exception {
        Field vertices = RippleMesh.class.getDeclaredField("vertices");
        vertices.setAccessible(true);
        // Each snapshot is cloned so that it keeps its values while the mesh keeps stepping.
        return ((float[]) vertices.get(null)).clone();
    }

    /**
     * Counts differing coordinates, not vertices, using exact float comparison.
     */
    static int moved(float[] before, float[] after) {
        int n = 0;
        for (int i = 0; i < before.length; i++) {
            n += before[i] != after[i] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void rippleSpreadsOverLaterStepsWhileTheBorderStaysPinned() throws Exception {
        RippleMesh.setup(160, 160, 1);
        float[] pinned = vertices();
        // One step before the disturbance gives the baseline, so later changes can come only from
        // disturb.
        RippleMesh.step();
        float[] calm = vertices();
        RippleMesh.disturb(80, 80);
        RippleMesh.step();
        int first = moved(calm, vertices());
        RippleMesh.step();
        RippleMesh.step();
        float[] later = vertices();
        assertTrue(first > 0);
        assertTrue(moved(calm, later) > first);

        // Vertex k keeps its x at 2k and its y at 2k + 1. With side = cols + 1 vertices per row, k
        // = i is the top row, side * rows + i is the bottom row, side * i is the left column and
        // side * i + side - 1 is the right column.
        int side = RippleMesh.cols + 1;
        for (int i = 0; i < side; i++) {
            for (int k : new int[] {i, side * RippleMesh.rows + i, side * i, side * i + side - 1}) {
                assertEquals(pinned[2 * k], later[2 * k], 0);
                assertEquals(pinned[2 * k + 1], later[2 * k + 1], 0);
            }
        }
    }

    @Test
    public void soundPlaysOnlyWhenLetAndKeepsItsFirstClipUntilReleased() throws Exception {
        SoundEffects sound = new SoundEffects();
        sound.init(app);
        sound.loadSound(1, R.raw.button);
        // A second load into slot 1 does not replace the first clip, so the shark sound is never
        // played.
        sound.loadSound(1, R.raw.shark);
        ShadowSoundPool pool = WallpaperHost.sounds(sound);
        sound.play(1, 0, true);
        // Sound starts off, so this play is ignored.
        assertFalse(pool.wasResourcePlayed(R.raw.button));

        sound.setSoundOn(true);
        sound.play(1, 0, true);
        sound.play(1, 0, true); // resumes the saved stream
        // Two plays give only one playback because the second one resumes; only after stopAll does
        // a play start a new playback.
        assertEquals(1, pool.getResourcePlaybacks(R.raw.button).size());
        assertFalse(pool.wasResourcePlayed(R.raw.shark));
        sound.stopAll();
        sound.play(1, 0, true);
        assertEquals(2, pool.getResourcePlaybacks(R.raw.button).size());

        // Release followed by a fresh init builds a new pool, which is read again for the check;
        // slot 1 can then take a different clip.
        sound.release();
        sound.init(app);
        sound.loadSound(1, R.raw.shark);
        sound.play(1, 0, true);
        assertTrue(WallpaperHost.sounds(sound).wasResourcePlayed(R.raw.shark));
    }
}
