/*
 * Adapts the animator listener so only the end event matters; onAnimationEnd also fires after
 * cancel(), so onEnd runs either way.
 */
package com.daldania.bozhu.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * 卡片高度动画收尾回调，用于 [FloatService.animateCardHeight]：动画结束时调用 [onEnd]。
 */
class CardHeightAnimatorListener(
    private val onEnd: () -> Unit,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onEnd()
    }
}
