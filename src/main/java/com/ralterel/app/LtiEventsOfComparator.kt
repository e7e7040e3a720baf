/*
 * Orders LtiEvent records by date, earliest first; equal dates compare as zero.
 */
package com.ralterel.app

class LtiEventsOfComparator : Comparator<LtiEvent> { override fun compare(a: LtiEvent, b: LtiEvent) = compareValues(a.date, b.date) }
