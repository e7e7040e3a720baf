package com.ralterel.app

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * The edge-pill overlay root. Its only extra behaviour is whole-pill swipe-to-move:
 * while dragging is enabled, a horizontal drag from anywhere on the card moves the card.
 * The container only intercepts once a swipe is clearly horizontal and past touch-slop,
 * so other touches still reach the children.
 */
class EdgeOverlayLayout(ctx: Context) : FrameLayout(ctx) {

    /**
     * Scaled for screen density, so the threshold is the platform's drag distance rather than raw
     * pixels.
     */
    private val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var intercepting = false

    /** Enables the whole-pill swipe handling. */
    var dragEnabled = false

    /** dx relative to touch-down while swiping (live preview). */
    var onSwipeDrag: ((Float) -> Unit)? = null

    /** Swipe ended or was cancelled. */
    var onSwipeEnd: (() -> Unit)? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!dragEnabled) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Reset on every new gesture so no earlier swipe state carries over.
                downX = ev.x; downY = ev.y; intercepting = false
                // False: children still get the down and keep showing their pressed/ripple state.
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                val dy = ev.y - downY
                // Only a rightward move counts. dx must pass touch-slop and exceed 1.3 times the
                // vertical move: dx 40, dy 30 intercepts (40 > 39), while dx 40, dy 31 does not.
                if (!intercepting && dx > touchSlop && dx > abs(dy) * 1.3f) intercepting = true
                // Returning true cancels the children's touch and sends the rest of the gesture to
                // onTouchEvent.
                if (intercepting) return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> intercepting = false
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!dragEnabled) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Runs on every move that reaches this view, with dx still measured from the
                // touch-down point.
                onSwipeDrag?.invoke(ev.x - downX)
                return intercepting || super.onTouchEvent(ev)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                onSwipeEnd?.invoke()
                intercepting = false
                return intercepting || super.onTouchEvent(ev)
            }
        }
        return intercepting || super.onTouchEvent(ev)
    }
}
