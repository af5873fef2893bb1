package com.appspot.feedcontents;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawable with a position on the screen that can be hit-tested for touches.
 */
public final class DrawableSprite {

    // Image position and size
    private int posX = 0;
    private int posY = 0;
    private int defaultWidth = 0;
    private int defaultHeight = 0;
    private int drawableWidth = 0;
    private int drawableHeight = 0;

    // Properties
    private int padding = 0;
    private String name = null;
    private boolean enabled = false;

    // Animation data
    private List<Integer> frames = new ArrayList<Integer>();
    private int frameIndex = 0;
    private Drawable[] frameDrawables = null;

    private Drawable drawable = null;

    /**
     * Defines the "touchable" rect for this sprite
     * 
     * @param x
     * @param y
     * @return
     */
    public final boolean contains(int x, int y) {
        // Falls back to the default size when the drawable has no size set. Strict comparisons
        // exclude the edges.
        if (drawableWidth == 0 && drawableHeight == 0) {
            return (x > posX && x < posX + defaultWidth && y > posY && y < posY
                    + defaultHeight);
        } else {
            // Position is the one from the last draw, so before any draw it is tested at 0, 0.
            return (x > posX && x < posX + drawableWidth && y > posY && y < posY
                    + drawableHeight);
        }

    }

    /**
     * Draws the drawable at the given position and remembers that position.
     * 
     * @param c
     * @param x
     * @param y
     */
    public final void draw(Canvas c, int x, int y) {
        // save and restore keep the translation from reaching later drawing on this canvas.
        c.save();
        c.translate(x, y);
        posX = x;
        posY = y;

        if (drawable != null) {
            drawable.draw(c);
        }

        c.restore();
    }

    public final void setDrawable(Drawable drawable) {
        drawableHeight = drawable.getIntrinsicHeight();
        drawableWidth = drawable.getIntrinsicWidth();
        // Bounds start at the origin because draw translates to the position first.
        drawable.setBounds(0, 0, drawableWidth, drawableHeight);
        this.drawable = drawable;
    }

    public final int getWidth() {
        // Each axis falls back to its default separately.
        return drawableWidth != 0 ? drawableWidth : defaultWidth;
    }

    public final int getHeight() {
        return drawableHeight != 0 ? drawableHeight : defaultHeight;
    }

}
