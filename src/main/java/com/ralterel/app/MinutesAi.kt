/*
 * Builds the content of two model calls and reads back the reply of the second. whisperInput and
 * minutesPrompt only assemble request content. parseMinutes takes the text reply, pulls a JSON
 * object out of it with AiPrompts.extractJsonObjectLenient and turns its points array into
 * MeetingPoint values, in the order given.
 */
package com.ralterel.app

/**
 * Prompt and reply handling for meeting minutes: the input of the transcription model, the
 * prompt that turns a transcript into minutes points, and the parser for its reply.
 */
object MinutesAi {

    /** The transcription model's input for a recording given as a data URL. */
    fun whisperInput(audioDataUrl: String): Map<String, Any> = linkedMapOf(
        "audio" to audioDataUrl,
        "transcription" to "plain text",
    )

    /** Prompt asking for the minutes of [transcript] as points, actions with owner and due date. */
    fun minutesPrompt(transcript: String, title: String, kindLabel: String, todayIso: String, todayWeekday: String): String =
        buildString {
            append("Write the minutes of this meeting from its transcript.\n")
            // A blank title falls back to the kind label, so the label then appears both as the
            // name and in the brackets.
            append("Meeting: ").append(title.ifBlank { kindLabel }).append(" (").append(kindLabel).append(")\n")
            // Relative dates in the talk ("by Friday") are resolved against this day.
            append("Today is ").append(todayWeekday).append(", ").append(todayIso).append(".\n\n")
            append("Respond with ONLY a JSON object, no markdown, in exactly this shape:\n")
            // This is the shape parseMinutes reads: a points array whose items carry text, action,
            // owner and due.
            append("{\"points\": [{\"text\": \"...\", \"action\": false, \"owner\": \"...\", \"due\": \"...\"}]}\n\n")
            append("Rules:\n")
            append("- \"text\": one decision, point or task as a short formal sentence, in the order discussed.\n")
            append("- \"action\": true only for a task that someone must carry out.\n")
            append("- \"owner\": the person or role named for an action, else empty.\n")
            append("- \"due\": the action's due date as YYYY-MM-DD when one was said, else empty.\n")
            append("- Use only what was said; never invent names, dates or decisions.\n\n")
            // The trimmed transcript goes last, after all the instructions.
            append("Transcript:\n").append(transcript.trim())
        }

    /** The points of a minutes reply; points without text are dropped, and an unreadable reply gives none. */
    fun parseMinutes(reply: String): List<MeetingPoint> {
        // A reply with no object that can be extracted gives no points rather than an error.
        val root = AiPrompts.extractJsonObjectLenient(reply) ?: return emptyList()
        return MiniJson.arr(root["points"]).mapNotNull { p ->
            val m = MiniJson.obj(p)
            // Missing, non-string or whitespace-only text drops the whole point.
            val text = MiniJson.str(m["text"])?.trim().orEmpty()
            if (text.isEmpty()) return@mapNotNull null
            // Only a JSON true marks an action; the string "true" does not.
            val action = MiniJson.bool(m["action"])
            // Owner and due are kept only for actions, and due only when it has the full
            // four-two-two digit form, so "Friday" or a date without leading zeros becomes empty.
            MeetingPoint(
                text = text,
                isAction = action,
                owner = if (action) MiniJson.str(m["owner"])?.trim().orEmpty() else "",
                dueDate = MiniJson.str(m["due"])?.trim()?.takeIf { action && Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) }.orEmpty(),
            )
        }
    }
}
