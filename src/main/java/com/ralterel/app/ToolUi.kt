/*
 * Builds the plain views of the tools-register screens in code, with every size given in dp and
 * turned into pixels by the display density. A screen makes a column and adds labels, buttons and
 * caption-plus-field pairs to it. It keeps the EditText that field returns, so it can read the
 * typed value later.
 */
package com.ralterel.app

import android.content.Context
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Plain building blocks for the tools-register screens, which are built in code. */
object ToolUi {

    /**
     * The result is truncated: 16 dp at density 2.625 gives 42 px, and 6 dp at 2.625 gives 15 px
     * rather than 15.75.
     */
    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /** A padded vertical column that fills the width. */
    fun column(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        val p = dp(ctx, 16)
        setPadding(p, p, p, p)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** A line of text at [sizeSp]. */
    fun label(ctx: Context, text: String, sizeSp: Float): TextView = TextView(ctx).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(ctx.getColor(R.color.text_primary))
        // Six dp above and below keeps stacked labels from touching each other.
        setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
    }

    /** A full-width button that runs [onClick]. */
    fun button(ctx: Context, text: String, onClick: () -> Unit): Button = Button(ctx).apply {
        this.text = text
        // Keeps the text as written instead of the platform's all-caps button style.
        isAllCaps = false
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(ctx, 6) }
        setOnClickListener { onClick() }
    }

    /** Adds a caption and a one-line text field holding [value] to [parent]; returns the field. */
    fun field(ctx: Context, parent: LinearLayout, label: String, value: String): EditText {
        parent.addView(TextView(ctx).apply {
            text = label
            textSize = 13f
            setTextColor(ctx.getColor(R.color.text_secondary))
            // Captions are smaller, use the secondary colour and have space above only, so each
            // caption sits close to the field it names.
            setPadding(0, dp(ctx, 8), 0, 0)
        })
        val edit = EditText(ctx).apply {
            setText(value)
            isSingleLine = true
            // One line of text; the keyboard starts each sentence with a capital letter.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        parent.addView(edit)
        return edit
    }
}
