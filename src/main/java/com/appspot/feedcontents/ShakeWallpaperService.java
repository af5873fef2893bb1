/*
 * Runs the live wallpaper: each engine asks the application for its own scene, forwards size,
 * touch, page offset and visibility to it, and drives a frame loop on a Handler. A frame locks the
 * surface, lets the scene draw and advance, posts the canvas, and reposts itself 40 ms later while
 * the engine is visible, which gives about 25 frames a second. Hiding the wallpaper, losing the
 * surface or destroying the engine cancels the loop. The scene class's static resources are freed
 * only when the service itself goes.
 */
package com.appspot.feedcontents;

import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper service: each engine drives a scene that the application creates.
 */
public class ShakeWallpaperService extends WallpaperService {

    /** Time between two frames while the wallpaper is visible. */
    private static final long FRAME_DELAY = 40;

    @Override
    public Engine onCreateEngine() {
        return new ShakeEngine();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs once for the service rather than once per engine, since several engines, such
        // as a preview and the home screen, share what the scene class holds statically.
        ShakeWallpaperBase.releaseResources();
    }

    private class ShakeEngine extends Engine {

        private final Handler handler = new Handler();
        private final ShakeWallpaperBase wallpaper;
        private SurfaceHolder holder;
        private boolean visible;

        /**
         * A single Runnable instance is kept so that removeCallbacks can always cancel the pending
         * frame.
         */
        private final Runnable drawFrame = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };

        ShakeEngine() {
            wallpaper = ((BaseApplication) getApplication()).createWallpaper();
            wallpaper.init(ShakeWallpaperService.this);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            stopDrawing();
            wallpaper.setActive(false);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // The flag is set before drawFrame so that the first frame schedules the next one.
            this.visible = visible;
            wallpaper.setActive(visible);
            if (visible) {
                drawFrame();
            } else {
                stopDrawing();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
                int height) {
            super.onSurfaceChanged(surfaceHolder, format, width, height);
            holder = surfaceHolder;
            wallpaper.onSizeChanged(width, height);
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);
            stopDrawing();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            wallpaper.onTouch(event, isPreview());
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            wallpaper.updateDelta(xOffset);
        }

        private void stopDrawing() {
            visible = false;
            handler.removeCallbacks(drawFrame);
        }

        /**
         * Draws one frame and, while visible, posts the next.
         */
        private void drawFrame() {
            // lockCanvas can return null when the surface is not ready; the frame is then skipped,
            // but the loop still reschedules.
            Canvas c = holder.lockCanvas();
            if (c != null) {
                try {
                    wallpaper.advanceImage(c, isPreview());
                } finally {
                    holder.unlockCanvasAndPost(c);
                }
            }
            // drawFrame is also called directly on visibility and surface changes; removing the
            // pending post first keeps a single loop instead of two running at twice the rate.
            handler.removeCallbacks(drawFrame);
            if (visible) {
                handler.postDelayed(drawFrame, FRAME_DELAY);
            }
        }
    }

}
