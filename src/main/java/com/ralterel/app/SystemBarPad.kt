package com.ralterel.app

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import java.util.WeakHashMap

/**
 * Keeps an activity's content view clear of the navigation bar and the keyboard.
 *
 * Instead of estimating inset heights, this pads the content by the **measured** gap between the
 * window bottom and its visible display frame (`getWindowVisibleDisplayFrame`), recomputed on every
 * layout pass. With zero overlap the base padding is left untouched.
 */
object SystemBarPad {

    // Per content-view baselines, so the padding is always reapplied from the original value
    // and inset offsets never stack.
    private val baseBottom = WeakHashMap<View, Int>()

    // The bottom inset last applied per view, so layout is only re-requested when it changes.
    private val applied = WeakHashMap<View, Int>()

    /** The bottom gap (px) between the window bottom and the visible display frame, never negative. */
    fun overlapPx(windowHeight: Int, frameBottom: Int): Int =
        (windowHeight - frameBottom).coerceAtLeast(0)

    /** Call from `onCreate` **after `setContentView`**. Pads the activity's content view by the live
     *  nav/keyboard gap on every layout pass. */
    fun install(activity: Activity) {
        // Returns without padding when the activity has no content frame yet, so nothing is
        // recorded for it.
        val c = activity.findViewById<View>(android.R.id.content) ?: return
        if (baseBottom.containsKey(c)) return // already padding — a second listener would stack
        // The baseline is captured before any inset is added, so each pass sets base plus overlap
        // instead of adding to an already padded value.
        baseBottom[c] = c.paddingBottom
        applied[c] = 0
        val win = activity.window ?: return
        val decor = win.decorView ?: return
        val frame = Rect()
        c.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // One Rect is reused across layout passes.
                decor.getWindowVisibleDisplayFrame(frame)
                // Example: a decor height of 2400 and a frame bottom of 2280 give a 120px overlap.
                val overlap = overlapPx(decor.height, frame.bottom)
                if (applied[c] == overlap) return // unchanged — don't re-request layout in a loop
                applied[c] = overlap
                // setPadding causes another layout pass; the check above ends it, because the
                // overlap is then unchanged.
                c.setPadding(
                    c.paddingLeft, c.paddingTop, c.paddingRight,
                    paddedBottom(baseBottom[c] ?: 0, overlap),
                )
            }
        })
    }

    /** The content padding bottom for the measured overlap: the base plus the gap, so the content's
     *  bottom edge clears the keyboard/nav bar. */
    fun paddedBottom(baseBottom: Int, overlap: Int): Int = baseBottom + overlap
}
