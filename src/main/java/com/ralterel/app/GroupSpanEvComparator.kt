/*
 * Orders span events by position only, so open and close events at the same position compare as
 * equal.
 */
package com.ralterel.app

class GroupSpanEvComparator : Comparator<GroupSpanEv> {
    override fun compare(a: GroupSpanEv, b: GroupSpanEv) = compareValues(a.pos, b.pos)
}
