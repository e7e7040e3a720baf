package com.ralterel.app

/**
 * Prompt builders for the drafting model and parsers for its replies.
 */
object AiPrompts {

    /** System prompt sent with draft calls. */
    const val SYSTEM = "You are assisting a qualified Health & Safety officer who is completing a " +
        "formal H&S Scorecard Assessment register. You draft register entries from site " +
        "photographs. Write formal, factual, third-person inspection English. Describe " +
        "only what is visible in the photograph; never invent names, numbers or facts " +
        "that cannot be seen."

    /** Prediction endpoint of the drafting model. */
    const val MODEL_URL = "https://api.replicate.com/v1/models/google/gemini-2.5-flash/predictions"

    /** Max tokens requested for a draft reply. */
    const val DRAFT_MAX_TOKENS = 4096

    /**
     * Prose floor for extracting a freeform draft. A reply shorter than this, or
     * with fewer than [MIN_PROSE_WORDS] words, is treated as no coherent content.
     */
    const val MIN_PROSE_CHARS = 40
    const val MIN_PROSE_WORDS = 6

    /** Prompt for drafting one observation-register entry from a photo. */
    fun observationPrompt(): String {
        // The element count in the instruction text below is fixed wording and is not taken from
        // this list, so it has to be kept equal to the size of Vocab.ELEMENTS by hand.
        val elements = Vocab.ELEMENTS.joinToString(" | ")
        return buildString {
            append("Look at this site photograph and draft one observation-register entry.\n\n")
            append(
                "Respond with ONLY a JSON object, no markdown, in exactly this shape:\n" +
                    "{\"observation\": \"...\", \"element\": \"...\", \"risk\": \"...\", " +
                    "\"finding_type\": \"...\"}\n\n"
            )
            append("Rules:\n")
            append(
                "- \"observation\": 2-4 sentences, formal HSE register style, beginning " +
                    "with \"During site inspection, it was observed that\". State what is " +
                    "seen, where in the photo, and why it matters for safety. If the photo " +
                    "shows good practice, say so factually.\n"
            )
            append("- \"element\": exactly one of these 31 elements (copy the spelling exactly): ")
            append(elements)
            append("\n")
            append(
                "- \"risk\": exactly one of \"Low Risk\", \"Medium Risk\", \"High Risk\" " +
                    "(for a purely positive observation use \"Low Risk\").\n"
            )
            append(
                "- \"finding_type\": exactly one of \"Positive Observation\", " +
                    "\"Opportunity for Improvement\", \"Minor Non-conformance\", " +
                    "\"Major Non-conformance\".\n"
            )
            append(
                "- Grounding: first identify the main subject or hazard in the frame, and " +
                    "write the observation about that.\n"
            )
            append(
                "- Mention ONLY what is clearly visible in the photograph: the unsafe " +
                    "condition or act (or the good practice), the context visible in the " +
                    "frame, and the risk it creates. Never invent objects, people, equipment, " +
                    "PPE violations or conditions that are not visible \u2014 for example, " +
                    "never report missing PPE unless the person and the relevant body area " +
                    "are clearly seen.\n"
            )
            append(
                "- If something is uncertain, partly hidden or not clearly visible, leave " +
                    "it out rather than guess."
            )
        }
    }

    /** Closeout prompt with both the before and the after photograph attached. */
    fun closeoutPrompt(observationText: String): String = buildString {
        append("An H&S observation was raised earlier and the responsible team reports it has now been corrected.\n\n")
        append("Original observation: \"").append(observationText).append("\"\n\n")
        // The images must be attached to the request in this same order, before first and after
        // second, or the model will compare them the wrong way round.
        append("The FIRST image is the original (before) photograph. The SECOND image is the closeout (after) photograph.\n\n")
        append(closeoutShapeAndRules())
    }

    /** Closeout prompt when only the after photograph is available. */
    fun closeoutPromptAfterOnly(observationText: String): String = buildString {
        append("An H&S observation was raised earlier and the responsible team reports it has now been corrected.\n\n")
        append("Original observation: \"").append(observationText).append("\"\n\n")
        append("The attached image is the closeout (after) photograph. The original (before) photograph is not available.\n\n")
        append(closeoutShapeAndRules())
    }

    /** Shared closeout ending: response shape and grounding rules. */
    private fun closeoutShapeAndRules(): String = buildString {
        append(
            "Respond with ONLY a JSON object, no markdown, in exactly this shape:\n" +
                "{\"corrective_action\": \"...\", \"confirmed\": true}\n\nRules:\n"
        )
        append(
            "- \"corrective_action\": 1-3 sentences, formal HSE register style, completed " +
                "past tense, describing what was done to correct the observation, based on " +
                "what the after photograph shows.\n"
        )
        // Whatever the model returns, a false value only marks the draft as unconfirmed; the
        // officer still decides.
        append(
            "- \"confirmed\": true if the after photograph plausibly shows the raised issue " +
                "corrected; false if it does not appear corrected (the officer will still " +
                "review your draft).\n"
        )
        append(
            "- Grounding: describe only the corrected state that is actually visible in the " +
                "after photograph, and only in relation to the original observation. Never " +
                "claim that work was completed, an item was installed or removed, or a " +
                "condition was fixed unless it can be seen in the after photograph; if the " +
                "correction cannot be seen, describe what IS visible and set \"confirmed\" " +
                "to false."
        )
    }

    /** Parse the span from the first `{` to the last `}` as an object. Never throws. */
    fun extractJsonObject(text: String): Map<String, Any?>? {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // No braces, or a last `}` before the first `{` (as in "}{"), means there is no object to
        // parse.
        if (start < 0 || end <= start) return null
        // Any parse failure or non-object result becomes null here.
        return runCatching { MiniJson.obj(MiniJson.parse(text.substring(start, end + 1))) }.getOrNull()
    }

    /**
     * Like [extractJsonObject], but falls back to parsing everything from the
     * first `{` to the end of the text, for an object that started but never
     * closed. Returns null if there is no `{`, the parse fails, or the result
     * is empty.
     */
    fun extractJsonObjectLenient(text: String): Map<String, Any?>? {
        // A complete object always wins; the unclosed fallback below is only tried when the brace
        // span fails.
        extractJsonObject(text)?.let { return it }
        val start = text.indexOf('{')
        if (start < 0) return null
        // Any exception while parsing the unclosed tail gives null, and so does an empty object.
        return runCatching { MiniJson.obj(MiniJson.parse(text.substring(start))) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * True only when [text] holds a complete top-level JSON object: strip one
     * trailing markdown fence, require the result end with `}`, require brace
     * depth returns to 0 with strings honoured (backslash escapes, with
     * escaped quotes), and reuse [extractJsonObject] to confirm the span
     * parses.
     */
    fun jsonObjectComplete(text: String): Boolean {
        var candidate = text.trim()
        // Allow one trailing fence.
        if (candidate.endsWith("```")) candidate = candidate.dropLast(3).trimEnd()
        if (!candidate.endsWith("}")) return false

        var depth = 0
        var inString = false
        var escaped = false
        // Braces inside strings are not counted. A backslash only has meaning inside a string, so
        // a quote after `\` does not toggle the string state.
        for (c in candidate) {
            if (escaped) {            // previous char was a backslash inside a string
                escaped = false
                continue
            }
            when {
                c == '\\' && inString -> escaped = true
                c == '"' -> inString = !inString
                !inString && c == '{' -> depth++
                !inString && c == '}' -> depth--
            }
        }
        // Example: `{"a":{}` ends with `}` but leaves depth 1, so it is incomplete. The final
        // parse uses the untrimmed text; extractJsonObject ignores anything after the last `}`, so
        // a fence there does no harm.
        if (depth != 0) return false

        // The span must also parse.
        return extractJsonObject(text) != null
    }

    /**
     * Observation draft from a model reply: the parsed JSON object if it has an
     * observation, else fields salvaged from unclosed JSON, else the reply as prose.
     */
    fun parseObsDraft(output: String): ObsDraft? {
        val fields = extractJsonObject(output)
        if (fields != null) {
            val obs = MiniJson.str(fields["observation"])?.trim().orEmpty()
            // A parsed object with a blank observation is not returned; it falls through to
            // salvage and then prose.
            if (obs.isNotEmpty()) {
                // A value outside the vocabulary becomes null instead of rejecting the draft, so
                // the officer can still pick it by hand.
                val element = MiniJson.str(fields["element"])?.trim()
                    ?.takeIf { it in Vocab.ELEMENTS }
                val risk = MiniJson.str(fields["risk"])?.trim()
                    ?.takeIf { it in Vocab.RISKS }
                val findingType = MiniJson.str(fields["finding_type"])?.trim()
                    ?.takeIf { it in Vocab.FINDING_TYPES }
                return ObsDraft(obs, element, risk, findingType)
            }
        }
        // A reply that never reaches its closing `}` may still hold the
        // observation string field intact.
        salvageStringField(output, "observation")
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                // Salvaged values are already trimmed by salvageStringField, so they are checked
                // against the vocabularies as they are.
                return ObsDraft(
                    observation = it,
                    element = salvageStringField(output, "element")?.takeIf { e -> e in Vocab.ELEMENTS },
                    risk = salvageStringField(output, "risk")?.takeIf { r -> r in Vocab.RISKS },
                    findingType = salvageStringField(output, "finding_type")?.takeIf { f -> f in Vocab.FINDING_TYPES },
                )
            }
        // Returns null when the reply has neither usable JSON nor enough prose.
        return proseDraft(output)?.let { ObsDraft(it, null, null, null) }
    }

    /**
     * Closeout draft from a model reply: the parsed JSON object if it has a
     * corrective action, else fields salvaged from unclosed JSON, else the
     * reply as prose (unconfirmed).
     */
    fun parseCloseDraft(output: String): CloseDraft? {
        val fields = extractJsonObject(output)
        if (fields != null) {
            val action = MiniJson.str(fields["corrective_action"])?.trim().orEmpty()
            if (action.isNotEmpty()) return CloseDraft(action, MiniJson.bool(fields["confirmed"]))
        }
        salvageStringField(output, "corrective_action")
            ?.takeIf { it.isNotEmpty() }
            ?.let { return CloseDraft(it, salvageBoolField(output, "confirmed")) }
        // Prose has no flag to read, so a prose closeout is always unconfirmed.
        return proseDraft(output)?.let { CloseDraft(it, false) }
    }

    /**
     * Pull a `"key": "value"` string out of text that isn't closed JSON, walking
     * it as a real string (honouring `\"`, `\\`, `\n`, `\uXXXX`) rather than
     * regexing. Skips occurrences whose value isn't a string and takes the first
     * real one, so prose containing the word "observation" doesn't false-match.
     * A string with no closing `"` is returned up to end-of-text. Blank values
     * give null. Never throws.
     */
    fun salvageStringField(text: String, key: String): String? {
        // The needle includes the quotes, so a bare word observation in prose never matches.
        val needle = "\"$key\""
        var from = 0
        while (true) {
            val keyAt = text.indexOf(needle, from)
            if (keyAt < 0) return null
            var i = keyAt + needle.length
            while (i < text.length && text[i].isWhitespace()) i++
            if (i >= text.length || text[i] != ':') {   // a mention in prose, not a key
                // Searching again from past this match guarantees progress, so the loop always
                // ends.
                from = keyAt + needle.length
                continue
            }
            // `i` sits on the colon: move past it to the value.
            i++
            while (i < text.length && text[i].isWhitespace()) i++
            if (i >= text.length || text[i] != '"') {   // key appeared but value isn't a string
                from = keyAt + needle.length
                continue
            }
            // Skip the opening quote of the value.
            i++
            val sb = StringBuilder()
            while (i < text.length) {
                val c = text[i]
                when {
                    c == '"' -> return sb.toString().trim().ifEmpty { null }
                    // A backslash as the very last character fails this test and is appended
                    // literally by the else branch.
                    c == '\\' && i + 1 < text.length -> {
                        when (val n = text[i + 1]) {
                            'n' -> sb.append('\n'); 'r' -> sb.append('\r'); 't' -> sb.append('\t')
                            'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                            'u' -> {
                                val end = minOf(i + 6, text.length)
                                // Only a full four-digit escape is decoded.
                                val code = if (end - (i + 2) == 4) text.substring(i + 2, end).toIntOrNull(16) else null
                                if (code != null) {
                                    sb.append(code.toChar())
                                    // Together with the `i += 2` below, this advances six
                                    // characters: the backslash, `u` and four digits.
                                    i += 4
                                } else {
                                    sb.append(n)
                                }
                            }
                            else -> sb.append(n)      // \" -> ", \\ -> \, and the rest pass through
                        }
                        i += 2
                    }
                    else -> { sb.append(c); i++ }
                }
            }
            // The text ran out before a closing quote, so what was read so far is kept.
            return sb.toString().trim().ifEmpty { null }   // unterminated (truncated) string
        }
    }

    /** `"key": true` -> true; anything else (or absent) -> false. Never throws. */
    fun salvageBoolField(text: String, key: String): Boolean {
        val needle = "\"$key\""
        // Only the first occurrence of the key is examined, unlike salvageStringField, which keeps
        // searching.
        val keyAt = text.indexOf(needle)
        if (keyAt < 0) return false
        var i = keyAt + needle.length
        while (i < text.length && text[i].isWhitespace()) i++
        if (i >= text.length || text[i] != ':') return false
        i++
        while (i < text.length && text[i].isWhitespace()) i++
        return text.startsWith("true", i)
    }

    /**
     * A reply with no JSON braces is salvaged as a freeform draft -- if it is
     * at least [MIN_PROSE_CHARS] characters and holds at least
     * [MIN_PROSE_WORDS] whitespace-separated words. Shorter or word-poor
     * replies are treated as no coherent content.
     */
    fun proseDraft(output: String): String? {
        var prose = output.trim()
        // Strip a wrapping ``` fence, including the info string on its first line.
        if (prose.startsWith("```")) {
            val nl = prose.indexOf('\n')
            // A fence with no newline holds no body, so there is nothing to salvage.
            if (nl < 0) return null
            prose = prose.substring(nl + 1).trim()
            if (prose.endsWith("```")) prose = prose.dropLast(3).trim()
        }
        // A reply that still contains `{` or `}` is JSON that couldn't be
        // parsed; it is rejected regardless of length.
        if (prose.contains('{') || prose.contains('}')) return null
        // Example: "Area is safe and tidy." has 5 words and 22 characters and is rejected on both
        // counts.
        if (prose.length < MIN_PROSE_CHARS) return null
        // The count drops empty tokens, so whitespace alone never counts as a word.
        val wordCount = prose.split(Regex("\\s+")).count { it.isNotEmpty() }
        if (wordCount < MIN_PROSE_WORDS) return null
        return prose
    }
}
