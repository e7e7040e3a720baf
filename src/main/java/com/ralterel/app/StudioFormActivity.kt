package com.ralterel.app

/**
 * Pure: photo picks are dropped when switching from a chosen category to a
 * different one. Returning to the SAME category, or having none chosen yet,
 * keeps them.
 */
fun shouldClearPhotoPicks(previousCategoryId: String, newCategoryId: String): Boolean =
    previousCategoryId.isNotBlank() && previousCategoryId != newCategoryId
