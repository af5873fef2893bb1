/*
 * Wraps another drawable and draws it under the matrix that an animation gives for the current
 * animation clock, so the motion moves on only as often as the owner redraws this drawable. Alpha,
 * colour filter and opacity pass straight to the wrapped drawable, and the caller starts or resets
 * the animation through getAnimation.
 */
package com.appspot.feedcontents;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Draws a drawable moved by an animation, at the animation's current time.
 */
public final class AnimatedDrawable extends Drawable {

    private final Drawable drawable;
    private final Animation animation;
    private final Transformation transformation = new Transformation();

    public AnimatedDrawable(Drawable drawable, Animation animation) {
        this.drawable = drawable;
        this.animation = animation;
    }

    public final Animation getAnimation() {
        return animation;
    }

    @Override
    public void draw(Canvas canvas) {
        // The one Transformation is reused on every frame, and save and restore keep the
        // animation's matrix from reaching anything the canvas draws afterwards.
        animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
        canvas.save();
        canvas.concat(transformation.getMatrix());
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

}
