/*
 * Stores per-key colors in the app preferences and paints buttons, rows and round signs with pill,
 * oval or rounded fills in those colors. colorFor reads a stored color under a prefixed key and
 * otherwise asks FolderColors for one; setColor writes it. styleButton, and styleSurface when
 * asked, add a long-press listener that opens showPicker. Picking a palette entry saves the color
 * and reruns the same styling call, so the view repaints. styleActivity walks the content view to
 * style plain buttons, and in night mode it recolors input text that sits on dark backgrounds.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.util.Locale
import java.util.WeakHashMap

object CircleUi {
    private const val PREF_PREFIX = "circle_color_"
    /**
     * Keeps each button's text from its first styling, weakly keyed so views can still be garbage
     * collected.
     */
    private val originalText = WeakHashMap<View, String>()
    /**
     * showPicker reads FolderColors.PALETTE at the same index as each name, so PALETTE needs at
     * least this many entries.
     */
    val COLOR_NAMES = listOf("Safety green", "Deep blue", "Purple", "Teal", "Burnt orange", "Slate", "Violet", "Green", "Blue", "Orchid")

    fun colorFor(ctx: Context, key: String, fallbackKey: String = key): Int {
        // A blank key falls back to fallbackKey, then to "default"; with key "" and fallbackKey
        // "view:ok" it reads "circle_color_view:ok".
        val safeKey = key.ifBlank { fallbackKey }.ifBlank { "default" }
        val prefs = App.prefs(ctx)
        // Int.MIN_VALUE is the sentinel for "nothing stored".
        val stored = prefs.getInt(PREF_PREFIX + safeKey, Int.MIN_VALUE)
        // The generated color follows fallbackKey, or safeKey if fallbackKey is blank.
        return if (stored != Int.MIN_VALUE) stored else FolderColors.colorFor(fallbackKey.ifBlank { safeKey })
    }

    fun setColor(ctx: Context, key: String, color: Int) {
        // Blank keys are never stored, so colorFor serves them only generated colors.
        if (key.isBlank()) return
        App.prefs(ctx).edit().putInt(PREF_PREFIX + key, color).apply()
    }

    fun hasCustomColor(ctx: Context, key: String): Boolean {
        return key.isNotBlank() && App.prefs(ctx).contains(PREF_PREFIX + key)
    }

    private fun drawable(ctx: Context, color: Int, circle: Boolean, selected: Boolean): GradientDrawable {
        val d = GradientDrawable()
        // A 999dp corner radius gives any rectangle fully rounded pill ends.
        if (circle) d.shape = GradientDrawable.OVAL else d.cornerRadius = 999f * ctx.resources.displayMetrics.density
        d.setColor(color)
        if (selected) {
            // The stroke is 3dp but at least 2px; at density 0.5, 1.5 truncates to 1 and is raised
            // to 2.
            val stroke = (3f * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(2)
            d.setStroke(stroke, Color.WHITE)
        }
        return d
    }

    fun styleButton(ctx: Context, button: Button, key: String = keyFor(button), selected: Boolean = false, circle: Boolean = false) {
        // Text is recorded only the first time, so restyling never overwrites it.
        if (originalText.containsKey(button).not()) originalText[button] = button.text?.toString().orEmpty()
        val shouldCircle = circle || button.tag == "circle-door"
        button.background = drawable(ctx, colorFor(ctx, key), shouldCircle, selected || button.isSelected)
        button.setTextColor(Color.WHITE)
        button.typeface = Typeface.DEFAULT_BOLD
        // Disabled buttons are drawn at 58% opacity.
        button.alpha = if (button.isEnabled) 1f else .58f
        // The repaint callback repeats this call with the same arguments and replaces the earlier
        // long-click listener.
        installPicker(ctx, button, key) { styleButton(ctx, button, key, selected, circle) }
    }

    fun styleTree(ctx: Context, root: View?) {
        if (root == null) return
        // Checkboxes and switches are Buttons too, so they must be excluded before the Button
        // check.
        if (root is CompoundButton) return
        if (root is Button) {
            // The key comes from keyFor, and a button's own children are not visited.
            styleButton(ctx, root)
            return
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) styleTree(ctx, root.getChildAt(i))
        }
    }

    fun styleActivity(activity: Activity) {
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        styleTree(activity, content)
        themeInputs(activity, content)
    }

    /**
     * In night mode, re-tones EditText/Spinner text from the theme colors wherever the
     * actual surface behind them is dark; light mode keeps its look.
     */
    fun themeInputs(ctx: Context, root: View?) {
        root ?: return
        val night = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        if (!night) return
        val primary = ctx.getColor(R.color.text_primary)
        val secondary = ctx.getColor(R.color.text_secondary)
        themeInputsWalk(root, primary, secondary)
    }

    private fun themeInputsWalk(view: View, primary: Int, secondary: Int) {
        when (view) {
            is EditText -> if (inputSurfaceIsDark(view)) {
                view.setTextColor(primary)
                view.setHintTextColor(secondary)
            }
            is Spinner -> if (nearestSurfaceIsDark(view)) {
                (view.selectedView as? TextView)?.setTextColor(primary)
            }
            is ViewGroup -> for (i in 0 until view.childCount) {
                // Spinners are ViewGroups, but `when` matches them first, so their children are
                // not walked.
                themeInputsWalk(view.getChildAt(i), primary, secondary)
            }
        }
    }

    private fun inputSurfaceIsDark(input: EditText): Boolean {
        val background = input.background
        if (background is ColorDrawable) return isDark(background.color)
        return nearestSurfaceIsDark(input)
    }

    private fun nearestSurfaceIsDark(view: View): Boolean {
        // The search starts at the parent, not at the view itself.
        var v: View? = view.parent as? View
        while (v != null) {
            val bg = v.background
            if (bg is ColorDrawable) return isDark(bg.color)
            // The first ancestor that has any background decides the result.
            if (bg != null) return false // non-color backgrounds are treated as light
            v = v.parent as? View
        }
        return false
    }

    private fun isDark(color: Int): Boolean {
        val r = Color.red(color) / 255.0
        val g = Color.green(color) / 255.0
        val b = Color.blue(color) / 255.0
        // Uses luma weights on raw channels with a 0.4 cutoff: pure red gives 0.21 (dark), pure
        // green 0.72 (light), and gray 0x66 gives exactly 0.4 (light).
        return 0.2126 * r + 0.7152 * g + 0.0722 * b < 0.4
    }

    /**
     * Returns the fill color so callers can tint related views, as styleFileRow does. Corners are
     * 18dp.
     */
    fun styleSurface(ctx: Context, row: View, key: String, title: TextView? = null, sub: TextView? = null, selected: Boolean = false, picker: Boolean = false): Int {
        val color = colorFor(ctx, key)
        val d = GradientDrawable()
        d.setColor(color)
        d.cornerRadius = 18f * ctx.resources.displayMetrics.density
        if (selected) {
            val stroke = (3f * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(2)
            d.setStroke(stroke, Color.WHITE)
        }
        row.background = d
        title?.setTextColor(Color.WHITE)
        title?.typeface = Typeface.DEFAULT_BOLD
        // 0xE6 alpha is about 90% opaque white, which softens secondary text.
        sub?.setTextColor(0xE6FFFFFF.toInt())
        // The picker is opt-in here, and styleFileRow never asks for it.
        if (picker) installPicker(ctx, row, key) { styleSurface(ctx, row, key, title, sub, selected, true) }
        return color
    }

    fun styleFileRow(ctx: Context, row: View, key: String, name: TextView, meta: TextView, counts: TextView?, arrow: TextView?, selected: Boolean = false): Int {
        val color = styleSurface(ctx, row, key, name, meta, selected)
        counts?.setTextColor(0xE6FFFFFF.toInt())
        arrow?.setTextColor(Color.WHITE)
        return color
    }

    fun styleSign(ctx: Context, sign: TextView, rowColor: Int, glyph: String) {
        sign.text = glyph
        // The glyph takes the row color on a white oval, the inverse of the row.
        sign.setTextColor(rowColor)
        sign.typeface = Typeface.DEFAULT_BOLD
        sign.gravity = Gravity.CENTER
        val d = GradientDrawable()
        d.shape = GradientDrawable.OVAL
        d.setColor(Color.WHITE)
        sign.background = d
    }

    fun keyFor(view: View): String {
        // getResourceEntryName throws for ids missing from resources; runCatching turns that into
        // null.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (!id.isNullOrBlank()) return "view:$id"
        val text = (view as? TextView)?.text?.toString()?.trim().orEmpty()
        // "Save & Close!" becomes "text:save_close"; text with no ASCII letters or digits becomes
        // "text:default".
        return "text:" + text.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_").trim('_').ifBlank { "default" }
    }

    private fun installPicker(ctx: Context, view: View, key: String, repaint: () -> Unit) {
        view.setOnLongClickListener {
            showPicker(ctx, key) { repaint() }
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    fun showPicker(ctx: Context, key: String, onPicked: () -> Unit = {}) {
        // The entry whose palette color equals the current color gets a filled dot; a non-palette
        // color marks none.
        val labels = COLOR_NAMES.mapIndexed { i, name -> if (FolderColors.PALETTE[i] == colorFor(ctx, key)) "●  $name" else "○  $name" }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.circle_color_title)
            .setItems(labels.toTypedArray()) { _, which ->
                setColor(ctx, key, FolderColors.PALETTE[which])
                // Runs after the color is saved, so the repaint reads the new value.
                onPicked()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
