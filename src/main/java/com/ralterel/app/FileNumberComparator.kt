package com.ralterel.app

/**
 * Orders file names by the number just before their trailing ".xml", taking 0 when there is none.
 */
internal object FileNumberComparator : Comparator<String> {
    /**
     * Compares numerically, so slide2.xml sorts before slide10.xml. Names with no number count as
     * 0.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(
            Regex("""(\d+)\.xml$""").find(a)?.groupValues?.get(1)?.toInt() ?: 0,
            Regex("""(\d+)\.xml$""").find(b)?.groupValues?.get(1)?.toInt() ?: 0,
        )
}
