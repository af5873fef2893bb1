package com.appspot.feedcontents;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.util.Random;

/**
 * Skeletal implementation of a live wallpaper.
 */
public abstract class ShakeWallpaperBase implements SharedPreferences.OnSharedPreferenceChangeListener, SensorListener {

    /**
     * Shared by every wallpaper instance in the process; releaseResources acts on this one object.
     */
    protected static SoundEffects sound;

    protected SharedPreferences prefs;
    protected Context context;
    protected boolean initPending = true;
    protected boolean active;
    protected boolean soundEnabled = true;
    private boolean shakeEnabled = true;
    protected boolean vibrationEnabled = true;
    protected float delta = 0f;
    protected float lastValue = 0f;
    protected int imageIndex = 0;
    protected SensorManager sensorManager;
    protected Random random = new Random();
    protected long lastChangeTime = 0;
    protected boolean randomMode = true;
    protected int screenWidth = 320;
    protected int screenHeight = 480;

    protected int frameCount = 0;

    /**
     * Invoked when the wallpaper is touched.
     * @param event
     * @param preview
     */
    public abstract void onTouch(MotionEvent event, boolean preview);

    /**
     * Invoked when the size of the wallpaper changes.
     * @param w
     * @param h
     */
    public abstract void onSizeChanged(int w, int h);

    /**
     * Only the first instance creates the sound object; later instances reuse it.
     */
    public ShakeWallpaperBase() {
        if (sound == null) {
            sound = new SoundEffects();
        }
    }

    /**
     * Advances to another image, either a random one or the next one in order.
     * @param c
     * @param preview 
     */
    public void advanceImage(Canvas c, boolean preview) {
        // Nothing changes while inactive or while initPending is set, so images never switch
        // before setup finishes.
        if (active && !initPending
                && (SystemClock.elapsedRealtime() - lastChangeTime) > 100) {
            // at most 10 times per second

            if (randomMode) {
                // Redraws until the index differs from the current one, so a random change always
                // shows a new image.
                int old = imageIndex;
                while (old == imageIndex) {
                    imageIndex = random.nextInt(frameCount);
                }
            } else {
                imageIndex++;
                // Sequential mode wraps back to the first image after the last.
                if (imageIndex == frameCount) {
                    imageIndex = 0;
                }
            }
            lastChangeTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Initializes the wallpaper and its sounds, listens to preference changes and looks up the
     *  sensor manager
     * @param context
     * @return always true
     */
    public boolean init(Context context) {
        this.context = context;

        // advanceImage stays idle until this flag is cleared.
        initPending = true;

        // SoundEffects.init only does work on its first call, so repeated init calls keep the
        // first context.
        sound.init(context);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // A null key loads every preference at once, before the sensor manager exists.
        onSharedPreferenceChanged(prefs, null);
        sensorManager = (SensorManager) this.context
                .getSystemService(Context.SENSOR_SERVICE);

        return true;
    }

    public final int getImageIndex() {
        return imageIndex;
    }

    /**
     * Update of the drawable content
     */
    public void onUpdate() {
        // Do nothing in default implementation
    }

    /**
     * Invoked when the wallpaper activates or deactivated
     * @param active
     */
    public void setActive(boolean active) {
        this.active = active;

        if (this.active) {

            // Shake input is only listened to while active and while shake is enabled.
            if (sensorManager != null && shakeEnabled) {
                sensorManager.registerListener(this, 
                        SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER,
                        SensorManager.SENSOR_DELAY_UI);
            }

            sound.vibrationEnabled = true;


            // setSoundOn(true) resumes saved streams and lets SoundEffects.play make sound; false
            // pauses them and silences play.
            if (soundEnabled) {
                sound.setSoundOn(true);
            }
        } else {

            if (sensorManager != null) {
                this.sensorManager.unregisterListener(this);
        }

            // Pausing is always done on deactivation, whatever the sound preference says.
            sound.setSoundOn(false);

            if (sound.getVibrator() != null) {
                sound.getVibrator().cancel();
            }
            sound.vibrationEnabled = false;
        }
    }

    /**
     * Stops all sounds and releases the sound resources.
     */
    public static void releaseResources() {
        // Streams are stopped before release, because release clears the saved stream ids. Both
        // need a prior init.
        sound.stopAll();
        sound.release();
    }

    /**
     * Invoked when sensor changed
     * @param sensor
     * @param values
     */
    @Override
    public void onSensorChanged(int sensor, float[] values) {
    }

    public void updateDelta(float value) {
        // Change since the previous call: lastValue 2 and value 5 give delta -3.
        delta = lastValue - value;
        lastValue = value;
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {
    }

    /** 
     * Invoked when the shared preferences of the wallpaper change
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        soundEnabled = prefs.getBoolean("sound_enabled", true);
        vibrationEnabled = prefs.getBoolean("vibration_enabled", true);

        shakeEnabled = prefs.getBoolean("shake_enabled", true);
        // Disabling shake unregisters at once; re-enabling only takes effect on the next
        // setActive(true).
        if (!shakeEnabled && this.sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        // Every preference change, whatever its key, resets the image to the saved index.
        imageIndex = prefs.getInt("last_image_index", 0);

    }

}
