package com.ralterel.app

/** Orders paragraph edits by start offset, highest first. */
private class ParaPlainTextEditDescending : Comparator<DrillScenarioFill.Edit> {
    /**
     * Arguments are swapped; for example, starts 3 and 10 sort with 10 first.
     */
    override fun compare(o1: DrillScenarioFill.Edit, o2: DrillScenarioFill.Edit) =
        compareValues(o2.start, o1.start)
}
