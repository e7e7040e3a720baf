package com.ralterel.app

/**
 * Order of the folders in the observation register: the pinned folder first, then the user's
 * own (book) folders A→Z by name, then the day folders in the order given (newest first).
 */
object BookOrder {

    fun orderKeys(
        dayKeys: List<String>,
        userKeys: List<String>,
        nameOf: (String) -> String,
        pinnedName: String,
    ): List<String> {
        val (pinned, books) = userKeys.partition { nameOf(it) == pinnedName }
        return pinned + books.sortedBy { nameOf(it).lowercase() } + dayKeys
    }
}
