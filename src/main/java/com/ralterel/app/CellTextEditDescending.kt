package com.ralterel.app

/** Orders cell edits by start offset, highest first. */
private class CellTextEditDescending : Comparator<DrillScenarioFill.Edit> {
    /**
     * Ties on start give 0, so cell edits at one offset stay unordered here.
     */
    override fun compare(o1: DrillScenarioFill.Edit, o2: DrillScenarioFill.Edit) =
        compareValues(o2.start, o1.start)
}
