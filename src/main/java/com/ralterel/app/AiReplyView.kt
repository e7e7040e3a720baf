package com.ralterel.app

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Shows what the AI actually returned when an AI call fails. Adds a collapsed
 * "Show what the AI said" toggle under the status line when the error carries
 * the raw reply.
 */
object AiReplyView {

    /**
     * Tags let clear() find these views later in whatever parent the status line has.
     */
    private const val TAG_TOGGLE = "aiRawToggle"
    private const val TAG_BODY   = "aiRawBody"

    /** Remove the raw-reply affordance, if present. */
    fun clear(status: TextView) {
        // A status line with no ViewGroup parent has nowhere to hold the toggle, so nothing is
        // done.
        val parent = status.parent as? ViewGroup ?: return
        listOf(TAG_TOGGLE, TAG_BODY).forEach { tag ->
            parent.findViewWithTag<View>(tag)?.let { parent.removeView(it) }
        }
    }

    /**
     * Placed directly under [status] in whatever layout it lives in. The raw
     * reply is selectable so it can be copied.
     */
    fun show(status: TextView, err: AiClient.Result.Err) {
        // Clearing first stops repeated failures from stacking several toggles under one status
        // line.
        clear(status)
        val raw = err.rawReply?.trim().orEmpty()
        // An error without a reply still removes any earlier toggle but adds no new one.
        if (raw.isEmpty()) return
        val parent = status.parent as? ViewGroup ?: return
        val index = parent.indexOfChild(status)
        val ctx = status.context

        val body = TextView(ctx).apply {
            tag = TAG_BODY
            text = raw
            // The raw reply starts collapsed.
            visibility = View.GONE
            typeface = Typeface.MONOSPACE
            textSize = 12f
            setTextColor(Color.rgb(0x1B, 0x24, 0x20))
            setBackgroundColor(Color.rgb(0xEE, 0xF2, 0xEF))
            setPadding(24, 16, 24, 16)
            setTextIsSelectable(true)
        }
        val toggle = TextView(ctx).apply {
            tag = TAG_TOGGLE
            this.text = "▸ Show what the AI said"
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.rgb(0x0C, 0x5A, 0x36))
            setPadding(0, 12, 0, 12)
            setOnClickListener {
                if (body.visibility == View.GONE) {
                    body.visibility = View.VISIBLE
                    // Inside apply, `text` is the toggle's own label, not the body's content.
                    text = "▾ Hide what the AI said"
                } else {
                    body.visibility = View.GONE
                    text = "▸ Show what the AI said"
                }
            }
        }
        val lp = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The toggle and then the body go directly below the status line.
        parent.addView(toggle, index + 1, lp)
        parent.addView(body, index + 2, lp)
    }
}
