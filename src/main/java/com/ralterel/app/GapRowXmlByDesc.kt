package com.ralterel.app

/** Orders matches by their start offset, descending. */
class GapRowXmlByDesc<T> : Comparator<Any?> {
    /**
     * Operands swapped so later start offsets sort first; other types throw.
     */
    override fun compare(left: Any?, right: Any?): Int = compareValues((right as MatchResult).range.first, (left as MatchResult).range.first)
}
