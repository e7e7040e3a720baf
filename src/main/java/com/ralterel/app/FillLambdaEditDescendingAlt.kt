/*
 * Returns a new list with the largest start first, and the stable sort keeps equal starts in
 * order.
 */
package com.ralterel.app

private fun List<DrillScenarioFill.Edit>.descendingFill(): List<DrillScenarioFill.Edit> =
    sortedByDescending {
        it.start
    }
