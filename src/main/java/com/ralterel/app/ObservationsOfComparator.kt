package com.ralterel.app

/** Observations ordered by ascending item number. */
class ObservationsOfComparator : Comparator<Observation> { override fun compare(o: Observation, o1: Observation) = compareValues(o.itemNo, o1.itemNo) }
