/*
 * Plays the system's side of a live wallpaper for tests. A reflection-made wrapper gives the
 * engine its preview flag, and a proxy surface sends every canvas into one bitmap. Advancing the
 * main looper's clock then runs the posted frames. Helpers send touches, click settings, read
 * private scene fields and count pixels of a colour in the last frame. In the constructor,
 * attaching must come before any callback, followed by create, size and show.
 */
package com.appspot.feedcontents;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * The host's part that Android plays for a live wallpaper, done under Robolectric: it starts the
 * wallpaper service, attaches an engine (preview or not), gives it a 480x800 surface whose frames
 * land in a bitmap, shows it and passes on touches.
 */
public final class WallpaperHost {

    public static final int WIDTH = 480;
    public static final int HEIGHT = 800;

    /**
     * The bitmap is never cleared between frames, so it keeps whatever the latest frame painted.
     */
    public final Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    public int framesDrawn;
    public final WallpaperService.Engine engine;
    private final ServiceController<ShakeWallpaperService> service;

    public WallpaperHost(boolean preview) throws Exception {
        service = Robolectric.buildService(ShakeWallpaperService.class).create();
        engine = service.get().onCreateEngine();
        attach(engine, preview);
        // lockCanvas returns a new Canvas over frame and unlockCanvasAndPost counts a frame. Every
        // other method returns null, so a method with a primitive result would fail when unboxed.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) {
                        return new Canvas(frame);
                    }
                    if (method.getName().equals("unlockCanvasAndPost")) {
                        framesDrawn++;
                    }
                    return null;
                });
        // Order matters: the surface size reaches the scene and draws a first frame, and only then
        // does visibility start the 40 ms loop.
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
    }

    /** What the system's attach gives an engine: isPreview() answers the flag. */
    private static void attach(WallpaperService.Engine engine, boolean preview) throws Exception {
        // allocateInstance makes the wrapper without running its constructor, so only mIsPreview
        // is set and its other fields stay at their defaults. This has to happen before the
        // engine's callbacks, which call isPreview.
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Class<?> wrapperClass = Class.forName(
                "android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        Object wrapper = unsafe.allocateInstance(wrapperClass);
        Field isPreview = wrapperClass.getDeclaredField("mIsPreview");
        isPreview.setAccessible(true);
        isPreview.setBoolean(wrapper, preview);
        Field wrapperField = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        wrapperField.setAccessible(true);
        wrapperField.set(engine, wrapper);
    }

    /** Lets the clock run, drawing the frames that fall due. */
    public void run(long millis) {
        // Frames repost every 40 ms, so run(400) draws about ten of them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void touch(int action, float x, float y) {
        // Down time and event time are the same moment, and tap sends down and up with no time
        // passing between them.
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void destroy() {
        // The engine goes first so that its scene is deactivated before the service frees the
        // shared static resources.
        engine.onDestroy();
        service.destroy();
    }

    /** The sound pool that every scene plays through. */
    public static ShadowSoundPool sounds() throws Exception {
        return sounds(ShakeWallpaperBase.sound);
    }

    static ShadowSoundPool sounds(SoundEffects effects) throws Exception {
        // Reads SoundEffects' private soundPool field and wraps it in its Robolectric shadow so
        // playbacks can be inspected.
        Field pool = SoundEffects.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(effects));
    }

    /** A user's click on the setting with this key in a settings screen. */
    public static void clickSetting(PreferenceActivity settings, String key) {
        // Drains pending main-looper work before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                // Clicks list position i, which matches the preference's index only on a flat
                // screen; every preference with the key is clicked.
                settings.getListView().performItemClick(null, i, 0);
            }
        }
    }

    /** The scene that the engine drives, to read what the screen does not show. */
    public Object scene(String field) throws Exception {
        Field wallpaper = engine.getClass().getDeclaredField("wallpaper");
        wallpaper.setAccessible(true);
        Object scene = wallpaper.get(engine);
        // getDeclaredField on the scene's concrete class finds only fields declared there, not
        // inherited ones.
        Field f = scene.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(scene);
    }

    /** Pixels of the last frame in the box [x0, x1) x [y0, y1) within 20 per channel of a colour. */
    public int count(int color, int x0, int y0, int x1, int y1) {
        return xs(color, x0, y0, x1, y1).length;
    }

    /** Mean x of the last frame's pixels near a colour. */
    public float meanX(int color) {
        float sum = 0;
        int[] xs = xs(color, 0, 0, WIDTH, HEIGHT);
        for (int x : xs) {
            sum += x;
        }
        // With no matching pixel this is 0 / 0, which gives NaN.
        return sum / xs.length;
    }

    private int[] xs(int color, int x0, int y0, int x1, int y1) {
        int[] pixels = new int[WIDTH * HEIGHT];
        frame.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        // Pixel index i sits at x = i % WIDTH and y = i / WIDTH, so i = 961 is x 1, y 2. Alpha is
        // ignored, and the result holds the x of each match.
        return java.util.stream.IntStream.range(0, pixels.length)
                .filter(i -> i % WIDTH >= x0 && i % WIDTH < x1 && i / WIDTH >= y0
                        && i / WIDTH < y1
                        && Math.abs(Color.red(pixels[i]) - Color.red(color)) <= 20
                        && Math.abs(Color.green(pixels[i]) - Color.green(color)) <= 20
                        && Math.abs(Color.blue(pixels[i]) - Color.blue(color)) <= 20)
                .map(i -> i % WIDTH).toArray();
    }
}
