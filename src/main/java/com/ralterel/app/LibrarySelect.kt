package com.ralterel.app

import java.util.LinkedHashSet

/** Pure multi-select model for the library screen — ticks live only in memory.
 *  Exiting clears every tick. */
class LibrarySelect {
    var active = false
        private set
    /**
     * Insertion-ordered, so snapshot returns ids in the order they were ticked.
     */
    private val ids = LinkedHashSet<String>()

    /**
     * Entering always starts from no ticks, optionally pre-ticking one id.
     */
    fun enter(firstId: String? = null) {
        active = true
        ids.clear()
        if (firstId != null) ids.add(firstId)
    }

    fun exit() { active = false; ids.clear() }

    fun toggle(id: String): Boolean {
        // add returns false for an id already ticked, so a second toggle unticks it; the result is
        // the new state.
        if (!ids.add(id)) ids.remove(id)
        return id in ids
    }

    /**
     * Replaces the selection rather than adding to it.
     */
    fun selectAll(allIds: Collection<String>) { ids.clear(); ids.addAll(allIds) }
    fun clearTicks() { ids.clear() }
    fun isSelected(id: String) = id in ids
    fun count() = ids.size
    /**
     * A copy, so callers can iterate it while ticks keep changing.
     */
    fun snapshot(): Set<String> = LinkedHashSet(ids)

    companion object {
        /** Deletes each selected id that still exists among the store's reports and
         *  returns how many were removed. */
        fun deleteSelected(store: Store, selectedIds: Set<String>): Int {
            var removed = 0
            for (id in selectedIds) {
                // Ids already gone from the store are skipped and not counted in the result.
                if (store.reports.none { it.id == id }) continue
                store.deleteReport(id)
                removed++
            }
            return removed
        }
    }
}
