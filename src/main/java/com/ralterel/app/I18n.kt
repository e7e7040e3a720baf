/*
 * Maps the five supported language codes to a display name, a locale, a speech voice tag and a
 * spoken prompt, and tells which of them are written right to left. localeFor, voiceTag and
 * voicePrompt pass the code through normalize first, so an unsupported code resolves to English.
 */
package com.ralterel.app

import java.util.Locale

object I18n {

    /** Supported language codes. */
    val LANGS = listOf("en", "ur", "hi", "ar", "bn")

    /** Native display name of a language. */
    fun langName(code: String): String = when (code) {
        "ur" -> "اردو (Urdu)"
        "hi" -> "हिन्दी (Hindi)"
        "ar" -> "العربية (Arabic)"
        "bn" -> "বাংলা (Bengali)"
        else -> "English"
    }

    /**
     * Matching is exact and case-sensitive, so null, fr or EN all become en.
     */
    fun normalize(code: String?): String = if (code == null || code !in LANGS) "en" else code

    /**
     * This does not normalize, so only exact ur or ar count as right to left.
     */
    fun isRtl(code: String): Boolean = code == "ur" || code == "ar"

    /** Locale per language; unknown codes fall back to en-US. */
    fun localeFor(code: String): Locale = when (normalize(code)) {
        "ur" -> Locale("ur", "PK")
        "hi" -> Locale("hi", "IN")
        "ar" -> Locale("ar", "SA")
        "bn" -> Locale("bn", "BD")
        else -> Locale("en", "US")
    }

    /** BCP-47 voice tag per language. */
    fun voiceTag(code: String): String = when (normalize(code)) {
        "ur" -> "ur-PK"
        "hi" -> "hi-IN"
        "ar" -> "ar-SA"
        "bn" -> "bn-BD"
        else -> "en-US"
    }

    fun voicePrompt(code: String): String = when (normalize(code)) {
        "ur" -> "اپنی آبزرویشن بولیں"
        "hi" -> "अपनी टिप्पणी बोलें"
        "ar" -> "تحدّث بملاحظتك"
        "bn" -> "আপনার পর্যবেক্ষণ বলুন"
        else -> "Speak the observation"
    }

}
