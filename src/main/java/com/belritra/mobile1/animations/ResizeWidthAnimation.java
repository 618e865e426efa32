package com.belritra.mobile1.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout width from its current width to targetWidth.
 */
public class ResizeWidthAnimation extends Animation {

    private final View view;
    private final int startWidth;
    private final int targetWidth;

    public ResizeWidthAnimation(View view, int targetWidth) {
        this.view = view;
        this.targetWidth = targetWidth;
        // A fixed layout width (such as the 0 StarChart sets) is the start; otherwise the drawn
        // width.
        int layoutWidth = view.getLayoutParams().width;
        this.startWidth = layoutWidth >= 0 ? layoutWidth : view.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.getLayoutParams().width = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
