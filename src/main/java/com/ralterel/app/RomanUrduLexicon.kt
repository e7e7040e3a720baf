package com.ralterel.app

/**
 * The Roman Urdu vocabulary the assistant understands.
 *
 * This object holds the words for document kinds, the creation/design/action
 * verbs, month names, output-shape directives and photo phrases, plus helpers
 * to normalise text and search it for whole words.
 *
 * All words here are written as the normaliser writes them (lowercase, no
 * diacritics).
 */
object RomanUrduLexicon {

    // ── Document kinds ───────────────────────────────────────────────────────
    // Each list is several writings of one thing.

    val KIND_RISK_ASSESSMENT = listOf("khatray ka jaiza", "khatre ka jaiza", "risk ka jaiza")
    val KIND_METHOD_STATEMENT = listOf("tareeqa kar", "tareeqa e kar", "kaam ka tareeqa")
    val KIND_JSA = listOf("job safety tajzia", "job safety jaiza")
    val KIND_HSE_PLAN = listOf("hse mansooba", "hse ka mansooba", "safety mansooba")
    val KIND_PROCEDURE = listOf("karwai", "tariqakar", "tareeqakar")
    val KIND_INCIDENT = listOf("hadsa", "haadsa", "hadse ki report", "hadsa report", "haadsa report")
    val KIND_SCHEDULE = listOf("jadwal")
    val KIND_CAMPAIGN = listOf("muhim", "campain", "campaing")
    val KIND_PRESENTATION = listOf("peshkash", "presention", "presantation")

    // ── Actions and intent ───────────────────────────────────────────────────

    /** Creation verbs. */
    val CREATION_VERBS = listOf(
        "bana do", "bana dein", "banayen", "banaye", "banaen", "banao", "bana",
        "tayyar karo", "tayar karo", "likho", "karo"
    )

    val DESIGN_WORDS = listOf("tarteeb", "tarz", "khubsurat")
    val IMPROVE_WORDS = listOf("behtar", "behtreen", "sudharo", "sudhaar")

    // ── Time ─────────────────────────────────────────────────────────────────

    val MONTH_NAMES_RU = listOf(
        "janwari" to 1, "farwari" to 2, "march" to 3, "april" to 4,
        "mayi" to 5, "june" to 6, "july" to 7, "agast" to 8,
        "sitambar" to 9, "aktobar" to 10, "navambar" to 11, "disambar" to 12
    )

    val RELATIVE_MONTHS = listOf(
        "is mahina" to 0, "is mahine" to 0, "is maheene" to 0,
        "agle mahine" to 1, "agla mahina" to 1, "agle maheene" to 1,
        "pichle mahine" to -1, "pichla mahina" to -1, "pichle maheene" to -1
    )

    // ── Shape of the output ──────────────────────────────────────────────────

    val SINGLE_PAGE = listOf("ek page", "sirf ek page", "aik page", "sirf aik page", "ek safha", "sirf ek safha")
    val DIRECTIVE_CHART = listOf("graaf")
    val DIRECTIVE_TRANSLATE = listOf("tarjuma")
    val DIRECTIVE_ADD_SLIDE = listOf("naya slide", "slide add karo", "slide shamil karo", "slide add")
    val DIRECTIVE_ADD_SECTION = listOf("naya section", "section add karo", "section shamil karo", "section add")

    // ── Photos ───────────────────────────────────────────────────────────────

    val PHOTO_WORDS = listOf("tasveer", "tasweer", "tasveerein", "tasveere", "tafeer", "tafseer")
    val PHOTO_VERBS = listOf("lagao", "lagana", "lagayen", "laga do", "laga dein")
    val REPLACE_VERBS = listOf("nikaal", "nikal", "hata", "hatao", "badlo", "badal do")
    /**
     * Most of these phrases contain "tasveer", so text matching them also matches PHOTO_WORDS.
     */
    val NO_PHOTO = listOf(
        "tasveer nahi", "photo nahi", "tasveer mat lagao", "tasveer mat",
        "tasveer ke baghair", "baghair tasveer"
    )

    /** Urdu/Arabic-Indic digits → Latin. */
    val URDU_DIGITS: Map<Char, Char> = mapOf(
        '۰' to '0', '۱' to '1', '۲' to '2', '۳' to '3', '۴' to '4',
        '۵' to '5', '۶' to '6', '۷' to '7', '۸' to '8', '۹' to '9'
    )

    /** Replace Urdu digits in [text] with Latin ones. */
    fun normaliseUrduDigits(text: String): String {
        var out = text
        // Order of replacement does not matter, because every target is a Latin digit that is
        // never itself a key.
        URDU_DIGITS.forEach { (u, l) -> out = out.replace(u, l) }
        return out
    }

    /**
     * The padded, single-spaced form used for word searches: Urdu digits →
     * Latin, lowercase, punctuation a space, runs collapsed, both ends padded so
     * " hadsa " never matches inside "hadsaon".
     */
    fun padNorm(text: String): String {
        // Urdu digits are converted before the character filter, since anything outside a-z, 0-9
        // and & becomes a space, Urdu-script letters included. For example, "Hadsa-Report ۳!"
        // gives " hadsa report 3 ".
        val cleaned = normaliseUrduDigits(text).lowercase()
            .replace(Regex("[^a-z0-9&]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // The padding lets containsAny match the first and last words. Empty or all-punctuation
        // input gives two spaces, which matches no word.
        return " $cleaned "
    }

    /** True when [paddedText] contains any of [words] as a whole word or phrase. */
    fun containsAny(paddedText: String, words: List<String>): Boolean =
        words.any { paddedText.contains(" $it ") }

    /**
     * Exact match only, so [name] must already be lowercase and trimmed like padNorm output.
     * "agast" gives 8, and an unknown name gives null.
     */
    fun romanMonthNumber(name: String): Int? = MONTH_NAMES_RU.firstOrNull { it.first == name }?.second

    /**
     * Offsets are relative to the current month, so 0 is this month, 1 the next and -1 the
     * previous. A phrase with doubled spaces matches nothing and returns null.
     */
    fun relativeMonthOffset(phrase: String): Int? = RELATIVE_MONTHS.firstOrNull { it.first == phrase }?.second
}
