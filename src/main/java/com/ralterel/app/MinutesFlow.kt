package com.ralterel.app

/**
 * Pure decision rules for the Minutes-of-Meeting source switch: which path a
 * transcribe request takes, how note points are flattened into source text, and
 * which newly added points are not yet represented.
 *
 * A present recording always wins (TRANSCRIBE), notes-only becomes FROM_POINTS,
 * and no input at all is BLOCKED.
 */
object MinutesFlow {

    enum class Action { TRANSCRIBE, FROM_POINTS, BLOCKED }

    /**
     * Which path the Transcribe tap takes, given whether a recording exists and
     * whether any note points were entered.
     *  - audio present -> TRANSCRIBE
     *  - no audio but notes -> FROM_POINTS
     *  - neither -> BLOCKED: nothing to turn into minutes.
     */
    fun decide(hasAudio: Boolean, hasPoints: Boolean): Action = when {
        hasAudio -> Action.TRANSCRIBE
        hasPoints -> Action.FROM_POINTS
        else -> Action.BLOCKED
    }

    /**
     * The note points flattened into source text, one per line. Action items are
     * tagged `ACTION:` and points `POINT:` so they can be kept as separate sections.
     * A blank owner or due date is shown as "-".
     */
    fun pointsAsSource(points: List<MeetingPoint>): String =
        points.joinToString("\n") { p ->
            if (p.isAction) {
                val owner = p.owner.ifBlank { "-" }
                val due = p.dueDate.ifBlank { "-" }
                "ACTION: ${p.text} | OWNER: $owner | DUE: $due"
            } else {
                "POINT: ${p.text}"
            }
        }

    /**
     * Returns only the points in [ai] that are genuinely new: non-empty and not
     * already present in [existing] (compared trimmed and case-insensitively),
     * with duplicates inside [ai] dropped as well.
     */
    fun mergeNew(existing: List<MeetingPoint>, ai: List<MeetingPoint>): List<MeetingPoint> {
        val seen = existing.map { it.text.trim().lowercase() }.toMutableSet()
        return ai.filter {
            val k = it.text.trim().lowercase()
            k.isNotEmpty() && seen.add(k)
        }
    }
}
