/*
 * Returns a new list of edits ordered by start, highest first, with ties kept in their original
 * order.
 */
package com.ralterel.app

private fun List<DrillScenarioFill.Edit>.descending(): List<DrillScenarioFill.Edit> = sortedByDescending { it.start }
