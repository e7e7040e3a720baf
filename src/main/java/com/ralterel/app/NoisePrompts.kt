/*
 * Holds the fixed system instruction for AI noise advice and builds the per-session prompt.
 * advicePrompt puts the measured levels, band, permissible time, picked source and the officer's
 * note into one text block.
 */
package com.ralterel.app

import java.util.Locale

object NoisePrompts {
    // The AI never hears anything - honesty instruction lives in the system prompt.
    const val SYSTEM = "You are an HSE advisor inside the Safety Observer app. " +
            "You are given noise measurements taken with a phone microphone (indicative, uncalibrated) " +
            "and the officer's note. You cannot hear the sound. Answer with short headed sections: " +
            "Likely sources, Risks, Extra precautions. Use the NIOSH 3 dB exchange rate and the " +
            "85 dB(A) action level. Plain practical language for a site safety officer; no filler."

    /** Build the advice prompt from the analyzed session summary. Values in dB(A). */
    fun advicePrompt(
        avgDb: Double, peakDb: Double, band: NoiseBand,
        permissibleMinutes: Double, source: NoiseSource, sourceLo: Double, sourceHi: Double,
        note: String
    ): String {
        // A blank note is stated as "none" instead of being left empty.
        val notePart = if (note.isBlank()) "Officer's note: none." else "Officer's note: $note"
        // Permissible minutes are rounded to a whole number, so 47.6 becomes 48, while decibel
        // values keep one decimal.
        return "Noise measurement from a phone microphone (indicative only):\n" +
                "- Session average: ${fmt(avgDb)}" + " dB(A), peak " + "${fmt(peakDb)} dB(A)\n" +
                "- Action band: $band\n" +
                "- NIOSH permissible time at this average: ${Math.round(permissibleMinutes)} minutes\n" +
                "- Picked source: $source (typical ${fmt(sourceLo)}" + "–" + fmt(sourceHi) + " dB(A))\n" +
                notePart + "\n" +
                "Advise: likely noise sources, the hearing and safety risks at this level, " +
                "and extra precautions beyond standard hearing protection."
    }

    /**
     * Locale.US makes the decimal separator a dot on every device, so 91.46 is written as "91.5".
     */
    private fun fmt(v: Double) = String.format(Locale.US, "%.1f", v)
}
