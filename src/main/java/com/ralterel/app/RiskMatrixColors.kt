package com.ralterel.app

/** Colors for risk-matrix cells, with WCAG contrast helpers. */
object RiskMatrixColors {
    /** Digit color — near-black. */
    const val DIGIT = 0xFF0B1F14.toInt()

    /** Background color for a risk cell, keyed to the score's risk band. */
    fun band(score: Int): Int = when (Calcs.riskBand(score)) {
        Calcs.RiskBand.LOW -> 0xFFCDEEDB.toInt()
        Calcs.RiskBand.MEDIUM -> 0xFFFCE9B8.toInt()
        Calcs.RiskBand.HIGH -> 0xFFFBD9C3.toInt()
        Calcs.RiskBand.CRITICAL -> 0xFFF6C6C6.toInt()
    }

    private fun luminanceF(c: Int): Double {
        val srgb = c / 255.0
        // This is the WCAG sRGB linearization: channel values at or below 0.03928 are scaled
        // linearly, and brighter ones use the power curve.
        return if (srgb <= 0.03928) srgb / 12.92 else Math.pow((srgb + 0.055) / 1.055, 2.4)
    }

    /** WCAG relative luminance of an opaque ARGB color. */
    fun luminance(argb: Int): Double {
        // The alpha byte is ignored, so the color is treated as opaque.
        val r = luminanceF((argb shr 16) and 0xFF)
        val g = luminanceF((argb shr 8) and 0xFF)
        val b = luminanceF(argb and 0xFF)
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /** WCAG contrast ratio between two opaque ARGB colors (1.0 to 21.0). */
    fun contrastRatio(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        val lighter = maxOf(la, lb)
        val darker = minOf(la, lb)
        // The 0.05 offsets bound the ratio: white against black gives 1.05 / 0.05 = 21.
        return (lighter + 0.05) / (darker + 0.05)
    }
}
