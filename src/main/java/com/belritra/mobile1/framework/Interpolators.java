/*
 * Lists seven interpolator kinds as plain constants without behaviour.
 */
package com.belritra.mobile1.framework;

/**
 * Interpolator kinds.
 */
public enum Interpolators {
    Overshoot,
    Anticipate,
    AntiOver,
    Bounce,
    Accelerate,
    Decelerate,
    Linear;
}
