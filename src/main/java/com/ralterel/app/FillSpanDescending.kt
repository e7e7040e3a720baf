package com.ralterel.app

/** Orders spans by start offset, highest first. */
private class FillSpanDescending : Comparator<DrillScenarioFill.Span> {
    /**
     * Only start is compared; spans with equal starts count as equal.
     */
    override fun compare(o1: DrillScenarioFill.Span, o2: DrillScenarioFill.Span) =
        compareValues(o2.start, o1.start)
}
