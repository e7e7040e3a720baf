package com.ralterel.app

/**
 * Ascending by date; earlier manpower entries sort before later ones.
 */
class ManpowerOfComparator : Comparator<ManpowerEntry> { override fun compare(o: ManpowerEntry, o1: ManpowerEntry) = compareValues(o.date, o1.date) }
