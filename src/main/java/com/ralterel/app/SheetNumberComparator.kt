package com.ralterel.app

// Orders sheet part names by their sheet number; names without a number sort as 0.
class SheetNumberComparator : Comparator<String> {
    /**
     * Compares numbers, not strings, so sheet10.xml sorts after sheet2.xml.
     */
    override fun compare(a: String, b: String): Int {
        return compareValues(Regex("sheet(\\d+)\\.xml").find(a)?.groupValues?.get(1)?.toIntOrNull() ?: 0, Regex("sheet(\\d+)\\.xml").find(b)?.groupValues?.get(1)?.toIntOrNull() ?: 0)
    }
}
