package com.ralterel.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

/**
 * Centralized theme application. Themed programmatic views read their colors from here at
 * bind/draw time, so a theme change plus an Activity recreate re-renders everything.
 */
object ThemeManager {

    /**
     * Settings are read on every call, so after a change and a recreate every view that binds from
     * here picks up the new palette.
     */
    fun palette(ctx: Context): Palette = Palettes.forInterface(App.uiSettings(ctx).iface)

    fun iface(ctx: Context): String = App.uiSettings(ctx).iface

    /** True when the dark background treatment is active. */
    fun isDark(ctx: Context): Boolean = App.uiSettings(ctx).bgMode == "dark"

    /** Tint a header band (and optionally its subtitle) with the active palette. */
    fun applyHeader(ctx: Context, band: View, sub: TextView? = null) {
        val p = palette(ctx)
        band.setBackgroundColor(p.headerBg)
        sub?.setTextColor(p.onPrimarySub)
    }

    fun rounded(ctx: Context, color: Int, radiusDp: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        // The radius is given in dp and converted to px: 10dp at density 3.0 gives 30px.
        cornerRadius = radiusDp * ctx.resources.displayMetrics.density
    }

    /** The status pill: no background, an even 6dp padding. */
    fun styleStatusPill(ctx: Context, tv: TextView, statusColor: Int) {
        val d = ctx.resources.displayMetrics.density
        tv.background = null
        tv.setPadding(dp(d, 6), dp(d, 6), dp(d, 6), dp(d, 6))
    }

    /**
     * Truncates toward zero: 6dp at density 1.33 gives 7px, not 8.
     */
    private fun dp(d: Float, v: Int) = (v * d).toInt()

    /**
     * Whether [color] reads as light — relative luminance from the linearized sRGB channels
     * (`R*0.2126 + G*0.7152 + B*0.0722`), thresholded at 0.5.
     */
    fun isLight(color: Int): Boolean {
        fun lin(c: Int): Double {
            val v = c / 255.0
            // sRGB linearization, with a linear segment below 0.04045 and the 2.4 power curve
            // above it.
            return if (v <= 0.04045) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
        }
        val y = 0.2126 * lin(Color.red(color)) +
            0.7152 * lin(Color.green(color)) +
            0.0722 * lin(Color.blue(color))
        // Pure green gives 0.7152 and reads light. Pure red gives 0.2126 and reads dark.
        return y > 0.5
    }

    /** A flat filled circle. */
    fun circle(ctx: Context, color: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    /** A stroked circle with a transparent fill, at least 1px wide. */
    fun ring(ctx: Context, color: Int, widthDp: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.TRANSPARENT)
        // Held to at least 1px, so a low density or a 0dp width still draws a visible stroke.
        val px = (widthDp * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        setStroke(px, color)
    }
}
