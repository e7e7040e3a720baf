/*
 * Orders meetings newest first and renders one meeting as plain-text minutes. The minutes start
 * with a header of title, kind, optional project, date, location and attendees, using the labels
 * the caller supplies. Every point follows as a numbered line, and action points are then listed
 * again with their owner, due date and done mark.
 */
package com.ralterel.app

/**
 * Pure, Android-free logic for meetings.
 */
object MeetingLogic {

    /** Sort most-recent-first by date, then time, then createdAt. */
    fun sorted(meetings: List<Meeting>): List<Meeting> =
        meetings.sortedWith(
            compareByDescending<Meeting> { it.date }
                .thenByDescending { it.time }
                .thenByDescending { it.createdAt }
        )

    /** Already-localized labels used by [minutesText]. */
    data class MinutesLabels(
        val untitled: String,
        val meeting: String,
        val client: String,
        val internal_: String,
        val location: String,
        val attendees: String,
        val points: String,
        val actions: String,
        val by: String,
    )

    /**
     * Build a shareable, readable minutes document for a meeting. Pure string building.
     * The caller supplies [projectName] (may be blank) and already-localized [labels].
     */
    fun minutesText(meeting: Meeting, projectName: String, labels: MinutesLabels): String {
        val sb = StringBuilder()
        sb.appendLine(meeting.title.ifBlank { labels.untitled })
        sb.append(labels.meeting).append(" · ")
            .append(if (meeting.kind == "client") labels.client else labels.internal_)
        if (projectName.isNotBlank()) sb.append(" · ").append(projectName)
        sb.appendLine()
        // The time is written only when a date is present, joined to it by a space on the same
        // line.
        if (meeting.date.isNotBlank()) sb.append(meeting.date).apply { if (meeting.time.isNotBlank()) append(" ").append(meeting.time) }.appendLine()
        if (meeting.location.isNotBlank()) sb.append(labels.location).append(": ").appendLine(meeting.location)
        if (meeting.attendees.isNotBlank()) sb.append(labels.attendees).append(": ").appendLine(meeting.attendees)
        sb.appendLine()
        sb.appendLine(labels.points)
        // Numbering starts at 1 and covers every point, so action points appear here and again
        // below.
        meeting.points.forEachIndexed { i, p -> sb.append(i + 1).append(". ").appendLine(p.text) }

        // The filter keeps the points' original order.
        val actions = meeting.points.filter { it.isAction }
        if (actions.isNotEmpty()) {
            sb.appendLine().appendLine(labels.actions)
            actions.forEach { p ->
                sb.append("• ").append(p.text)
                if (p.owner.isNotBlank()) sb.append(" — ").append(p.owner)
                if (p.dueDate.isNotBlank()) sb.append(" (").append(labels.by).append(" ").append(p.dueDate).append(")")
                if (p.done) sb.append(" ✓")
                sb.appendLine()
            }
        }
        // Trimming drops the line break left by the last appendLine.
        return sb.toString().trim()
    }
}
