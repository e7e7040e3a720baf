/*
 * Orders manpower entries by date, earliest first; equal dates compare as zero.
 */
package com.ralterel.app

class ManpowerOfComparator : Comparator<ManpowerEntry> { override fun compare(a: ManpowerEntry, b: ManpowerEntry) = compareValues(a.date, b.date) }
