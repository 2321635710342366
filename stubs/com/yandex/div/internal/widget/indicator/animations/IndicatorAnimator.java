// Stand-in for DivKit's page-indicator animator
// (com.yandex.div.internal.widget.indicator.animations.IndicatorAnimator); DivKit, a UI renderer,
// is not served, and the app calls none of its members.
package com.yandex.div.internal.widget.indicator.animations;

public interface IndicatorAnimator {
}
