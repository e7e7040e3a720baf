package com.ralterel.app

import java.util.Locale

/**
 * Pure grouping/merge logic for the weekly report. Display-only helpers —
 * entry data is never mutated by anything in this file.
 */
object WeeklyMerge {

    data class Group(val members: List<Observation>)

    /** Lowercase, punctuation-stripped, whitespace-collapsed form used to compare observation issues. */
    fun normalizeIssue(text: String): String =
        text.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * Groups observations for display. Observations with the same element are ONE row;
     * groups keep the order in which their first member appears.
     */
    fun group(entries: List<Observation>): List<Group> {
        val groups = mutableListOf<Group>()
        val byElement = LinkedHashMap<Element, MutableList<Observation>>()
        // Iteration order here is entry order — the "representative" (members.first()) of each
        // group is therefore the first recorded observation of that element.
        entries.forEach { obs ->
            val bucket = byElement[obs.element]
            if (bucket == null) {
                val fresh = mutableListOf(obs)
                byElement[obs.element] = fresh
                // The group shares the map's list, so later bucket adds also appear in this group.
                groups.add(Group(fresh))
            } else {
                bucket.add(obs)
            }
        }
        return groups
    }

    /**
     * Builds the display-only merged representative for a group: Further Action = Yes if ANY
     * member is Yes; the observation text is every member's non-blank text in member order;
     * corrective actions are concatenated in member order; row is Open if ANY member is Open
     * (Closed only when none is Open). Returns a copy; the members are not modified.
     */
    fun mergedRepresentative(group: Group): Observation {
        // first() throws on an empty group, but group() never builds one.
        val first = group.members.first()

        // Body = every member's non-blank observation text, in member order.
        val bodies = group.members
            .map { it.observationText }
            .filter { it.isNotBlank() }
        // Members with blank text add nothing. If every member is blank, the result is an empty
        // string, not null.
        val mergedObservation = bodies.joinToString("\n\n")

        val correctiveActionsOldestFirst = group.members
            .mapNotNull { it.correctiveAction }
            .filter { it.isNotBlank() }
        // This is null, not an empty string, when no member has a non-blank corrective action.
        val mergedAction = if (correctiveActionsOldestFirst.isEmpty()) null
        else correctiveActionsOldestFirst.joinToString("\n\n")

        // Row is Open if ANY member is Open; otherwise Closed. An Open row never carries a closed date.
        val mergedStatus = if (group.members.any { it.status == "Open" }) "Open" else "Closed"

        // Further Action: Yes if any member is Yes.
        val mergedFurtherAction = if (group.members.any { it.furtherAction == "Yes" }) "Yes" else first.furtherAction

        // Closed date: latest closed date among Closed members when the row is Closed; null when Open.
        val mergedClosedDate = if (mergedStatus == "Open") {
            null
        } else {
            // Closed dates compare as strings, so this picks the lexically greatest value. Blank
            // or missing dates are ignored, and all-missing gives null.
            group.members.filter { it.status == "Closed" }
                .mapNotNull { it.closedDate }
                .filter { it.isNotBlank() }
                .maxOrNull()
        }

        // Every field not listed here is taken unchanged from the first member.
        return first.copy(
            furtherAction = mergedFurtherAction,
            observationText = mergedObservation,
            correctiveAction = mergedAction,
            status = mergedStatus,
            closedDate = mergedClosedDate
        )
    }
}
