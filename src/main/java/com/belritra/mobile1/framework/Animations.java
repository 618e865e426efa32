/*
 * Names the ten XML animations AnimationFactory can load and combine.
 */
package com.belritra.mobile1.framework;

public enum Animations {
    ScaleUp,
    ScaleDown,
    FadeIn,
    FadeOut,
    TranslateLeft,
    TranslateRight,
    TranslateTop,
    TranslateBottom,
    RotateClockWise,
    RotateAntiClockWise
}
