package com.ralterel.app

/**
 * Pure-function core for "speak your report, get a professional text".
 *
 * [buildTranslatePrompt] asks for a deliberately LITERAL first pass, and
 * [buildAdjustPrompt] then hands that rough draft back together with the original and
 * asks the model to rewrite it as exact, perfect, professional text in the target
 * language: the "translate then adjust" pipeline.
 *
 * The prompt builders, the reply cleaner and every user-facing message live here.
 */
object SpeechTranslate {

    /**
     * System-role text for the FIRST (literal) pass: a pure word-for-word
     * machine translation, no polish, no improvement of any kind.
     */
    const val SYSTEM_TRANSLATE = "You translate text into English literally."

    /**
     * System-role text for the SECOND (adjust) pass: professional English as plain text.
     */
    const val SYSTEM_ADJUST =
        "You write professional HSE incident-report English as plain text."

    /** One captured spoken note: the worker's own words, the adjusted text and its target language. */
    data class Translation(val original: String, val english: String, val target: Target = Target.ENGLISH)

    /** Whether a dictation is an incident report or a general document instruction. */
    enum class Purpose { INCIDENT, UNIVERSAL }

    /** Supported translation targets; English default, Urdu/Arabic selectable. */
    enum class Target {
        ENGLISH, URDU, ARABIC;

        /** English name of the language, as used in model prompts. */
        fun promptName(): String = when (this) {
            ENGLISH -> "English"
            URDU -> "Urdu"
            ARABIC -> "Arabic"
        }

        /** UI label, written in each target language itself. */
        fun uiLabel(): String = when (this) {
            ENGLISH -> "English"
            // Each label is written in its own script, so it reads correctly whatever the UI
            // language is.
            URDU -> "اردو"
            ARABIC -> "العربية"
        }
    }

    /**
     * System-role text for the literal pass into [target].
     */
    fun systemTranslate(target: Target): String =
        "You translate text into ${target.promptName()} literally."

    /**
     * System-role text for the adjust pass; the objective follows the same
     * incident-vs-universal [purpose] split as the prompt body.
     */
    fun systemAdjust(target: Target, purpose: Purpose): String {
        val kind = when (purpose) {
            Purpose.INCIDENT -> "HSE incident-report"
            Purpose.UNIVERSAL -> "document-instruction"
        }
        // For ENGLISH with INCIDENT this gives exactly SYSTEM_ADJUST, just as
        // systemTranslate(ENGLISH) equals SYSTEM_TRANSLATE. Keep the wording in step with those
        // constants.
        return "You write professional $kind ${target.promptName()} as plain text."
    }

    /**
     * The FIRST pass: ask for a faithful, word-for-word rough English draft.
     */
    fun buildTranslatePrompt(text: String): String =
        buildTranslatePrompt(text, Target.ENGLISH)

    /** Target-aware first-pass literal translation prompt. */
    fun buildTranslatePrompt(
        text: String,
        target: Target,
    ): String {
        // The text goes last, unquoted, after the "Text to translate:" line. Everything after that
        // label is the input.
        return "You are a translator. " +
            "Translate the following text into ${target.promptName()}. " +
            "Translate LITERALLY, word for word — do not polish, correct, reword or improve " +
            "anything; keep the sentence structure of the original as much as possible. " +
            "The translation may sound awkward or wrong — that is expected; it will be " +
            "corrected afterwards. " +
            "Return ONLY the ${target.promptName()} translation — no explanation, no " +
            "quotation marks, no headings.\n" +
            "Text to translate:\n" + text
    }

    /**
     * The SECOND pass: the input is the ORIGINAL plus the literal first-pass output.
     * [original] is the worker's own words for context, [raw] the literal draft the first
     * pass produced; the model is asked for exact, professional text with the same facts,
     * nothing added or dropped. The [purpose] picks the objective: an incident report or
     * a document-generation instruction.
     */
    fun buildAdjustPrompt(original: String, rawEnglish: String): String =
        buildAdjustPrompt(original, rawEnglish, Target.ENGLISH, Purpose.INCIDENT)

    /** Target-aware second-pass refinement prompt. */
    fun buildAdjustPrompt(
        original: String,
        raw: String,
        target: Target,
        purpose: Purpose
    ): String {
        // These four whens are exhaustive over Purpose, so a new Purpose value must be given an
        // intro, a context, a wording and a speaker.
        val intro = when (purpose) {
            Purpose.INCIDENT -> "You are a professional health-and-safety report writer. "
            Purpose.UNIVERSAL -> "You are a professional document writer. "
        }
        val context = when (purpose) {
            Purpose.INCIDENT -> "for a formal incident report"
            Purpose.UNIVERSAL -> "for a document-generation instruction"
        }
        val wording = when (purpose) {
            Purpose.INCIDENT -> "professional HSE wording"
            // Only UNIVERSAL names the target language here. INCIDENT always asks for HSE wording,
            // and the language is given elsewhere in the sentence.
            Purpose.UNIVERSAL -> "professional ${target.promptName()} wording"
        }
        val speaker = when (purpose) {
            Purpose.INCIDENT -> "a safety officer on site"
            Purpose.UNIVERSAL -> "a user"
        }
        // The original comes first and the literal draft last, each under its own label line. The
        // model checks the draft against the original.
        return intro +
            "Below is a text spoken by $speaker, in its ORIGINAL language, followed by a LITERAL, " +
            "word-by-word ${target.promptName()} translation of it. The literal translation may be wrong, awkward " +
            "or backwards — machine translation often is. Your job: check the translation against " +
            "the original, correct every error, and rewrite it as EXACT, PERFECT, PROFESSIONAL " +
            "${target.promptName()} $context: correct grammar and spelling, $wording, the same facts, the same names, " +
            "the same numbers, the same dates and places — nothing added, nothing dropped. Write it " +
            "the way a native professional would write it. If the literal " +
            "translation is already exact, perfect, professional ${target.promptName()}, return it " +
            "unchanged. Return ONLY the rewritten ${target.promptName()} text — no explanation, no " +
            "quotation marks, no headings, no bullet lists.\n" +
            "Original text:\n$original\n" +
            "Literal ${target.promptName()} translation:\n$raw"
    }

    /**
     * Cleans a model reply down to the pure text: strips surrounding whitespace, a
     * markdown fence and quotation marks. Null when nothing usable remains.
     */
    fun parseReply(reply: String?): String? {
        // Fences are stripped only as a bare leading or trailing "```", then every leading and
        // trailing double quote. For example, "```\n\"Slip near gate 3\"\n```" becomes Slip near
        // gate 3.
        val cleaned = reply?.trim()
            ?.removePrefix("```")
            ?.removeSuffix("```")
            ?.trim()
            ?.trim('"')
            ?.trim()
        // A reply that is only a fence or only quotes, such as "\"\"", ends up blank and gives
        // null rather than "".
        return cleaned?.takeIf { it.isNotBlank() }
    }

    /**
     * What the transcript box shows: the translated text when [showTarget] is set,
     * otherwise the worker's own words.
     */
    fun displayText(pair: Translation, showTarget: Boolean): String =
        if (showTarget) pair.english else pair.original

    /**
     * Whether [translated] is effectively the same as the worker's own [original], i.e.
     * the AI left it unchanged. Compared case-insensitively, on the trimmed arguments.
     */
    fun isUnchanged(original: String, translated: String): Boolean =
        original.trim().equals(translated.trim(), ignoreCase = true)

    // ── Failure messages ──────────────────────────────────────────────────────

    /**
     * Short phrase naming the professional translation for [target]+[purpose].
     */
    fun professionalName(target: Target, purpose: Purpose): String = when (purpose) {
        // This phrase is meant to follow "translation into", for example "translation into
        // professional HSE incident-report Urdu".
        Purpose.INCIDENT -> "professional HSE incident-report ${target.promptName()}"
        Purpose.UNIVERSAL -> "professional ${target.promptName()}"
    }

    /**
     * AI translation failed outright; the words the worker spoke are kept as they are.
     */
    fun voiceAiFailureMessage(target: Target, purpose: Purpose): String =
        "The translation into ${professionalName(target, purpose)} could not be " +
            "finished — your spoken words are kept as they are. Check your " +
            "connection and sign-in, then tap Speak again to try again."

    /**
     * AI translation came back empty; same "words kept as they are" contract,
     * empty-specific wording.
     */
    fun voiceAiEmptyMessage(target: Target, purpose: Purpose): String =
        "No translation into ${professionalName(target, purpose)} came back — your " +
            "spoken words are kept as they are. Tap Speak again to try again."

    /**
     * Dictation failed before any translation started (no speech service, nothing
     * heard, session cancelled, or voice input unavailable).
     */
    enum class MicFailure { NO_SERVICE, NO_RESULT, CANCELLED, UNAVAILABLE }

    /**
     * The when is exhaustive, so adding a MicFailure value means adding its message here.
     * NO_SERVICE and UNAVAILABLE send the worker to typing, while NO_RESULT and CANCELLED ask them
     * to speak again.
     */
    fun voiceMicMessage(kind: MicFailure): String = when (kind) {
        MicFailure.NO_SERVICE ->
            "No speech service on this phone — please type it instead."
        MicFailure.NO_RESULT ->
            "Nothing was heard — speak again, a little louder and closer to the microphone."
        MicFailure.CANCELLED ->
            "Listening stopped — tap Speak to try again."
        MicFailure.UNAVAILABLE ->
            "Voice input is not available on this device — please type it instead."
    }

    /**
     * Classifies a raw failure reason from the AI pipeline into the matching
     * user-facing message by looking for known keywords in it.
     */
    fun voiceFailureMessage(raw: String?, target: Target, purpose: Purpose): String {
        // Lowercased once so every keyword below matches regardless of case. orEmpty only covers
        // null, and the blank check on the next line already catches that.
        val reason = raw?.lowercase().orEmpty()
        return when {
            // Order matters: the first matching branch wins. Null or blank goes to the empty
            // message before any keyword test. "429" or rate-limit text wins over everything after
            // it. "empty" is checked before the network words and before "token", so "empty token"
            // gives the empty message. "token" comes last, so "token timeout" gives the network
            // message.
            raw.isNullOrBlank() -> voiceAiEmptyMessage(target, purpose)
            "429" in reason || "too many requests" in reason ||
                "rate limit" in reason || "rate-limit" in reason ->
                "Too many requests just now — your spoken words are kept as they are. " +
                    "Wait a little, then tap Speak again to try again."
            "blocked" in reason ->
                "This account is blocked — your spoken words are kept as they are. " +
                    "Please contact the administrator."
            "401" in reason || "403" in reason || "unauthorized" in reason ||
                "unauthorised" in reason || "sign-in" in reason || "sign in" in reason ||
                "signed in" in reason || "not signed" in reason ->
                "You are not signed in — your spoken words are kept as they are. " +
                    "Sign in, then tap Speak again to try again."
            "no text" in reason || "returned no text" in reason ||
                "came back empty" in reason || "empty" in reason ->
                voiceAiEmptyMessage(target, purpose)
            "could not reach" in reason || "unreachable" in reason ||
                "network" in reason || "connection" in reason ||
                "internet" in reason || "timeout" in reason ||
                "timed out" in reason || "unknownhost" in reason ||
                "socket" in reason || "no internet" in reason ->
                "The AI service could not be reached — your spoken words are kept " +
                    "as they are. Check your connection, then tap Speak again to try again."
            "token" in reason ->
                "The AI sign-in is missing — your spoken words are kept as they are. " +
                    "Check your sign-in, then tap Speak again to try again."
            else -> voiceAiFailureMessage(target, purpose)
        }
    }
}
