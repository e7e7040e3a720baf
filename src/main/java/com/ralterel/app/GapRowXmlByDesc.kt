package com.ralterel.app

/** Orders matches by their start offset, descending. */
class GapRowXmlByDesc<T> : Comparator<Any?> {
    /**
     * Operands swapped so later start offsets sort first; other types throw.
     */
    override fun compare(obj: Any?, obj2: Any?): Int = compareValues((obj2 as MatchResult).range.first, (obj as MatchResult).range.first)
}
