package com.ralterel.app

/** Groups heading candidates by their number. */
class RenumberGrouping(private val source: Iterable<RenumberCand>) : Grouping<RenumberCand, Int> {
    override fun sourceIterator(): Iterator<RenumberCand> = source.iterator()
    /**
     * Grouping uses num alone, so candidates with equal numbers share a group.
     */
    override fun keyOf(element: RenumberCand): Int = element.num
}
