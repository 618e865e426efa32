/*
 * Builds view animations from the Animations enum: each constant loads one XML animation resource,
 * and several are merged into one AnimationSet driven by one interpolator chosen from
 * Interpolators. The set is either returned directly for a single view or wrapped in a
 * LayoutAnimationController, which plays it on each child of a list or grid layout in turn.
 * getController and the public getAnimation follow the same steps and differ only in the final
 * wrapping.
 */
package com.belritra.mobile1.framework;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.GridLayoutAnimationController;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.belritra.mobile1.R;

public class AnimationFactory {

    /**
     * Shared by the list and grid entry points; the boolean picks the controller type. Animations
     * are added in the order given and run together, not one after another.
     */
    private static LayoutAnimationController getController(Context context, boolean isListView, Interpolators interpolator, Animations... animations) {
        // Passing true makes every child share the set's interpolator, so the one set below
        // replaces any interpolator declared in the XML resources.
        AnimationSet animationSet = new AnimationSet(true);

        for (Animations animation : animations)
            animationSet.addAnimation(getAnimation(context, animation));

        animationSet.setInterpolator(getInterpolator(interpolator));
        // The list controller uses its default per-child delay; the grid controller delays each
        // column by 0.2 and each row by 0.4 of the animation's duration.
        return isListView ? new LayoutAnimationController(animationSet) : new GridLayoutAnimationController(animationSet, 0.2f, 0.4f);
    }

    public static LayoutAnimationController getListController(Context context, Interpolators interpolator, Animations... animations) {
        return getController(context, true, interpolator, animations);
    }

    public static LayoutAnimationController getGridController(Context context, Interpolators interpolator, Animations... animations) {
        return getController(context, false, interpolator, animations);
    }

    /**
     * Returns a new interpolator instance on each call. Any Interpolators value without its own
     * case, such as a linear option, falls through to LinearInterpolator. A null argument throws
     * NullPointerException from the enum switch.
     */
    public static Interpolator getInterpolator(Interpolators interpolator) {
        BaseInterpolator animationInterpolator;

        switch (interpolator) {

            case Overshoot:
                animationInterpolator = new OvershootInterpolator();
                break;

            case Anticipate:
                animationInterpolator = new AnticipateInterpolator();
                break;

            case AntiOver:
                animationInterpolator = new AnticipateOvershootInterpolator();
                break;

            case Bounce:
                animationInterpolator = new BounceInterpolator();
                break;

            case Accelerate:
                animationInterpolator = new AccelerateInterpolator();
                break;

            case Decelerate:
                animationInterpolator = new DecelerateInterpolator();
                break;

            default:
                animationInterpolator = new LinearInterpolator();
        }

        return animationInterpolator;
    }

    /**
     * Every one of the ten Animations constants has a case, so the fade_in default is reached only
     * by a constant without its own case. AnimationUtils.loadAnimation inflates a new Animation
     * each time, so sets never share instances.
     */
    private static Animation getAnimation(Context context, Animations animation) {
        Animation finalAnimation;

        switch (animation) {

            case ScaleUp:
                finalAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_up);
                break;

            case ScaleDown:
                finalAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_down);
                break;

            case FadeIn:
                finalAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                break;

            case FadeOut:
                finalAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                break;

            case TranslateTop:
                finalAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_from_top);
                break;

            case TranslateBottom:
                finalAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_from_bottom);
                break;

            case TranslateLeft:
                finalAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_from_left);
                break;

            case TranslateRight:
                finalAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_from_right);
                break;

            case RotateClockWise:
                finalAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_clockwise);
                break;

            case RotateAntiClockWise:
                finalAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_anticlockwise);
                break;

            default:
                finalAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        }

        return finalAnimation;
    }

    /**
     * Same combining step as getController but returns the bare set, for starting on a single view
     * instead of a layout. With no animations passed, the result is an empty set that changes
     * nothing.
     */
    public static Animation getAnimation(Context context, Interpolators interpolator, Animations... animations) {
        AnimationSet animationSet = new AnimationSet(true);

        for (Animations animation : animations)
            animationSet.addAnimation(getAnimation(context, animation));

        animationSet.setInterpolator(getInterpolator(interpolator));
        return animationSet;
    }
}
