package com.ralterel.app

/** Orders edits by start offset, highest first. */
private class FillEditDescending : Comparator<DrillScenarioFill.Edit> {
    /**
     * Equal starts compare as 0, so their relative order is left to the sort.
     */
    override fun compare(o1: DrillScenarioFill.Edit, o2: DrillScenarioFill.Edit) =
        compareValues(o2.start, o1.start)
}
