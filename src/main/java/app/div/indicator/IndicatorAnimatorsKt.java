/*
 * Four static setters take an IndicatorAnimator and an int or float value; each body is empty, so
 * calling them has no effect on the animator.
 */
package app.div.indicator;

import com.yandex.div.internal.widget.indicator.animations.IndicatorAnimator;

public abstract class IndicatorAnimatorsKt {
    public static void setFirstInt(IndicatorAnimator animator, int value) {
    }

    public static void setFirstFloat(IndicatorAnimator animator, float value) {
    }

    public static void setSecondInt(IndicatorAnimator animator, int value) {
    }

    public static void setSecondFloat(IndicatorAnimator animator, float value) {
    }
}
