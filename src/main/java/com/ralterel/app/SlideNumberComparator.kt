/*
 * Orders paths by the digits just before a trailing .xml, so 2.xml comes before 10.xml.
 */
package com.ralterel.app

class SlideNumberComparator<T> : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // A name without such digits counts as 0, so it sorts before any positive number.
        val an = Regex("(\\d+)\\.xml$").find(a)?.groupValues?.get(1)?.toInt() ?: 0
        val bn = Regex("(\\d+)\\.xml$").find(b)?.groupValues?.get(1)?.toInt() ?: 0
        return compareValues(an, bn)
    }
}
