/*
 * Runs a single centred shark (count is 1) through its frame sequence and tells the caller how
 * long to wait between frames. Frames 0 to 13 form an idle loop at 200 ms. While the shark is
 * launched it advances to the last frame at 60 ms, is marked landed on the second-last frame, then
 * returns to frame 0 and idles again. setFrames must come before spawn, which centres each shark
 * using the first frame's bounds.
 */
package com.appspot.yourdepot.angryshark;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public final class SharkAnimation {

    private List<Trajectory> sharks;
    private int count;
    private Drawable[] frames;
    private int normalInterval = 200;
    private int biteInterval = 60;
    private int delay;
    private int areaWidth;
    private int areaHeight;

    public static final int BITESTARTFRAME = 14;

    public static Rect bounds;

    public SharkAnimation(int width, int height) {
        areaWidth = width;
        areaHeight = height;
        sharks = new ArrayList<Trajectory>();
        count = 1;
        delay = normalInterval;
    }

    public final void animate() {
        for (int i = 0; i < sharks.size(); i++) {
            Trajectory t = sharks.get(i);
            if (t.isLaunched()) {
                // delay is a single shared value, so with several sharks the last one checked
                // decides it.
                delay = biteInterval;
                if (t.getFrame() + 1 < frames.length) {
                    t.setFrame(t.getFrame() + 1);
                } else {
                    t.setFrame(0);
                    t.setLaunched(false);
                    delay = normalInterval;
                }

                // With 20 frames, landed turns true at frame 18 and stays set until the next idle
                // step clears it.
                if (t.getFrame() == frames.length - 2) {
                    t.setLanded(true);
                }

            } else {
                int index = t.getFrame() + 1;
                // The idle loop never reaches BITESTARTFRAME on its own; a launch advances from
                // whatever frame the shark is on.
                if (index == BITESTARTFRAME)
                    index = 0;
                t.setFrame(index);
                t.setLanded(false);
            }
        }
    }

    public final void draw(Canvas c) {
        for (Trajectory t : sharks) {
            Drawable frame = frames[t.getFrame()];
            c.save();
            c.translate(t.getX(), t.getY());
            frame.draw(c);
            c.restore();
        }
    }

    public final void setFrames(Drawable[] frames) {
        this.frames = frames;
        bounds = frames[0].getBounds();
    }

    public final void spawn() {
        for (int i = 0; i < count; i++) {
            // Centred: an area of 480 by 800 with bounds of 200 by 100 gives (140, 350).
            Trajectory t = new Trajectory(
                    (areaWidth - bounds.width()) / 2,(areaHeight - bounds.height()) / 2,
                    0.0f);
            sharks.add(t);
        }
    }

    public final Trajectory getFirstShark() {
        // Throws if spawn has not yet added a shark.
        return sharks.get(0);
    }

    public final int getDelay() {
        return delay;
    }

}
