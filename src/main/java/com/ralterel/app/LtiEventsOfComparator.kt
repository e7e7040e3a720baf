package com.ralterel.app

/**
 * Ascending by date, so the earliest events come first.
 */
class LtiEventsOfComparator : Comparator<LtiEvent> { override fun compare(o: LtiEvent, o1: LtiEvent) = compareValues(o.date, o1.date) }
