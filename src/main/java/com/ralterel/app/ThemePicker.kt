/*
 * Lists the interface themes, shows them in a picker dialog and switches between them. show builds
 * one tappable row per key in UiSettings.INTERFACES, with a header-color dot, an accent-color dot,
 * the localized name from name and a check mark on the current theme. Tapping a row dismisses the
 * dialog and calls apply, which stores the normalized key in UiSettings, logs the change and
 * recreates the activity.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface

/** The interface theme catalog + picker dialog. */
object ThemePicker {
    /**
     * Any key not matched here, including unknown ones, gets the ocean label.
     */
    fun name(activity: Activity, key: String): String = activity.getString(when (key) {
        "desert" -> R.string.iface_desert
        "midnight" -> R.string.iface_midnight
        "emerald" -> R.string.iface_emerald
        "sunset" -> R.string.iface_sunset
        "royal" -> R.string.iface_royal
        else -> R.string.iface_ocean
    })

    /** Apply an interface skin, persist it, and recreate the calling screen in place. */
    fun apply(activity: Activity, key: String) {
        val ctx: Context = activity
        val sane = UiSettings.normalizeIface(key)
        App.setUiSettings(ctx, App.uiSettings(ctx).copy(iface = sane))
        AccountService.log(ctx, "settings_changed")
        // This runs after the setting is saved, so the recreated activity reads the new theme when
        // it builds its views.
        activity.recreate()
    }

    /**
     * A visual picker: two swatches per theme and a check on the current one.
     */
    fun show(activity: Activity) {
        val ctx: Context = activity
        val d = activity.resources.displayMetrics.density
        val current = App.uiSettings(ctx).iface

        val frame = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding((8 * d).toInt(), (4 * d).toInt(), (8 * d).toInt(), (4 * d).toInt())
        }
        // This starts as null because the row click listeners below capture it before the dialog
        // exists. It is assigned before show, so a tap always finds it set.
        var dialog: AlertDialog? = null
        UiSettings.INTERFACES.forEach { key ->
            val pal = Palettes.forInterface(key)
            val selected = key == current
            val row = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding((10 * d).toInt(), (10 * d).toInt(), (10 * d).toInt(), (10 * d).toInt())
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = (6 * d).toInt() }
                isClickable = true
                isFocusable = true
                // Only the current theme's row gets a rounded 10dp background, tinted for dark or
                // light mode. Other rows have none.
                if (selected) background = ThemeManager.rounded(ctx, pal.tint(ThemeManager.isDark(ctx)), 10)
                setOnClickListener { dialog?.dismiss(); apply(activity, key) }
            }
            // Two dots: the header color (headerBg) and the accent color (primary).
            fun dot(color: Int, margin: Int) = android.view.View(activity).apply {
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(color)
                    // The border is at least 1px wide, so it stays visible on screens with a
                    // density below 1.
                    setStroke(((1 * d).toInt()).coerceAtLeast(1), Color.parseColor("#B9C6BE"))
                }
                layoutParams = android.widget.LinearLayout.LayoutParams((26 * d).toInt(), (26 * d).toInt())
                    .apply { marginStart = (margin * d).toInt() }
            }
            row.addView(dot(pal.headerBg, 0))
            row.addView(dot(pal.primary, 6))
            row.addView(android.widget.TextView(ctx).apply {
                text = name(activity, key)
                textSize = 15f
                setTypeface(typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
                setTextColor(activity.getColor(R.color.text_primary))
                // Zero width with weight 1 lets the label take the rest of the row, which pushes
                // the check to the right edge.
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
                ).apply { marginStart = (12 * d).toInt() }
            })
            row.addView(android.widget.TextView(ctx).apply {
                text = "✓"
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(pal.primary)
                // INVISIBLE keeps the check's space in unselected rows, so labels line up across
                // all rows.
                visibility = if (selected) android.view.View.VISIBLE else android.view.View.INVISIBLE
            })
            frame.addView(row)
        }

        // The cancel button has no listener, so it only closes the dialog.
        dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.theme_picker_title)
            .setView(frame)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog?.show()
    }
}
