package com.ralterel.app

/** Orders paragraph edits by start offset, highest first. */
private class ParaLineEditDescending : Comparator<DrillScenarioFill.Edit> {
    /**
     * Only start is compared; two edits at one offset count as equal.
     */
    override fun compare(o1: DrillScenarioFill.Edit, o2: DrillScenarioFill.Edit) =
        compareValues(o2.start, o1.start)
}
