/*
 * Plays short sound clips through one shared SoundPool and gives access to the system vibrator.
 * init must run first, because it creates the pool, the id maps and the services. After that,
 * loadSound maps caller ids to loaded clips, play starts or resumes them, setSoundOn pauses or
 * resumes every saved stream, and stopAll and release tear the streams and pool down. The soundOn
 * flag gates play, so nothing sounds until setSoundOn(true) is called.
 */
package com.appspot.feedcontents;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;

import java.util.HashMap;

public final class SoundEffects {

    private AudioManager audioManager;
    private SoundPool soundPool;

    private Context context;
    /**
     * Package-visible so the wallpaper base can toggle it directly; init sets it from whether a
     * vibrator service exists.
     */
    boolean vibrationEnabled = false;

    protected Vibrator vibrator;

    private boolean soundOn = false;
    private boolean initialized = false;

    /**
     * soundIds maps a caller id to the pool's sample id; streamIds maps a caller id to a playing
     * stream id and is filled only by play calls with ownStream set.
     */
    private HashMap<Integer, Integer> soundIds, streamIds;

    public SoundEffects() {
        soundOn = false;
    }

    public final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public final void setVibrationEnabled(boolean vibrationEnabled) {
        this.vibrationEnabled = vibrationEnabled;
    }

    public final Vibrator getVibrator() {
        return vibrator;
    }

    public final void setSoundOn(boolean soundOn) {
        // Acts only on a real change, so repeated calls with the same value do not pause or resume
        // twice.
        if (this.soundOn != soundOn) {
            if (soundOn) {
                // The pool is null after release, in which case only the flag changes.
                if (soundPool != null) {
                    for (Integer id : streamIds.values()) {
                        soundPool.resume(id);
                    }
                }
            } else {
                if (soundPool != null) {
                    for (Integer id : streamIds.values()) {
                        soundPool.pause(id);
                    }
                }
            }
            this.soundOn = soundOn;
        }
    }

    /**
     * Load clips and initialize objects and variables.
     */
    public final void init(Context context) {

        // Repeated calls keep the first context, pool and maps, so sounds loaded earlier survive a
        // later init.
        if (!initialized) {

            this.context = context;

            // At most four streams play at once; the last argument is the sample-rate converter
            // quality.
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

            soundIds = new HashMap<Integer, Integer>();
            streamIds = new HashMap<Integer, Integer>();

            audioManager = (AudioManager) this.context
                    .getSystemService(Context.AUDIO_SERVICE);

            vibrator = (Vibrator) this.context
                    .getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator != null) {
                vibrationEnabled = true;
            } else {
                // It was null so we disable the possibility
                vibrationEnabled = false;
            }
            initialized = true;
        }
    }

    /**
     * Loads a sound file from resources to memory.
     * 
     * @param id
     * @param resourceId
     */
    public final void loadSound(int id, int resourceId) {
        // A duplicate id is ignored, so the first resource loaded under an id stays. Needs init
        // first, because soundIds is created there. The pool loads in the background, and play
        // retries until loading has finished.
        if (!soundIds.containsKey(id))
            soundIds.put(
                    id,
                    soundPool.load(this.context, resourceId, 1));
    }

    /**
     * Plays a sound file specified by id.
     * 
     * @param id
     */
    public final void play(int id, int loop, boolean ownStream) {

        // Sound only plays while soundOn is set.
        if (soundOn) {
            float streamVolumeCurrent = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Ratio of the music stream's volume to its maximum, used for both the left and right
            // channel; for example, 7 of 15 gives about 0.47.
            float streamVolume = streamVolumeCurrent / streamVolumeMax;
            int streamId = 0;

            if (streamIds.get(id) != null) {
                streamId = streamIds.get(id).intValue();
            }

            // No saved stream, so try to start one, retrying because play returns 0 while the
            // sample is still loading; 100 tries with a 100 ms sleep each can block the caller for
            // about ten seconds.
            if (streamId <= 0) {

                int tries = 0;

                // Retry until the sound is loaded and starts playing
                while (streamId <= 0 && tries++ < 100) {
                    SystemClock.sleep(100);
                    if (soundPool != null && soundIds != null
                            && soundIds.get(id) != null) {
                        streamId = soundPool.play(
                                soundIds.get(id).intValue(),
                                streamVolume, streamVolume, 1, loop, 1.0f);
                    }
                }
                // Only owned streams are remembered, so setSoundOn can pause them and a later play
                // resumes them rather than starting a second copy.
                if (ownStream) {
                    streamIds.put(id, streamId);
                }
            } else {
                // We already have this stream but it was paused. Need to resume.
                soundPool.resume(streamId);
            }
        }
    }

    /**
     * Stops all saved streams and clears their ids.
     */
    public final void stopAll() {
        for (Integer id : streamIds.values()) {
            soundPool.stop(id);
        }
        // Clearing the ids means the next play starts new streams instead of resuming stopped
        // ones.
        streamIds.clear();
    }

    /**
     * Discards all resources.
     */
    public final void release() {
        if (initialized) {
            soundPool.release();
            soundPool = null;
            soundIds.clear();
            streamIds.clear();
            audioManager.unloadSoundEffects();
            // Reset so that a later init builds a new pool and new maps.
            initialized = false;
        }
    }

}
