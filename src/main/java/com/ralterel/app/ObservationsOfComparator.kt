package com.ralterel.app

/** Observations ordered by ascending item number. */
class ObservationsOfComparator : Comparator<Observation> { override fun compare(a: Observation, b: Observation) = compareValues(a.itemNo, b.itemNo) }
