/*
 * Tests two pure StandardsQa functions: the citation gate that flags references its clause library
 * does not hold, and the JSON round trip of the Q&A history.
 */
package com.ralterel.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** The standards Q&A rules the Standards screen runs on every answer and on its history. */
class StandardsQaTest {

    @Test fun citationGateFlagsOnlyClausesMissingFromTheLibrary() {
        val refs = listOf(
            "ISO 45001 clause 6.1.2", "ISO 45001 clause 6.9",
            "29 CFR 1926.502", "29 CFR 1926.999",
            "NEBOSH IGC Element 8", "NEBOSH IGC Element 14",
            "No specific clause covers this directly."
        )
        // The expected list keeps input order and takes only the unknown clause from each pair;
        // the sentence without any clause reference is not flagged.
        assertEquals(listOf("ISO 45001 clause 6.9", "29 CFR 1926.999", "NEBOSH IGC Element 14"),
            StandardsQa.unverifiedReferences(refs))
    }

    @Test fun historySurvivesTheRoundTrip() {
        val items = listOf(
            QaEntry("Is a harness needed?", "Yes.", "Fall arrest above 1.8 m.", listOf("29 CFR 1926.502"), 1_700_000_000_000L),
            QaEntry("Who signs a permit?", "The issuer.", "", emptyList(), 1_700_000_100_000L)
        )
        // The equality holds only if every QaEntry field comes back intact, including the empty
        // detail string and the empty reference list.
        assertEquals(items, StandardsQa.historyFromJson(StandardsQa.historyToJson(items)))
        // Input that is not JSON gives an empty history instead of throwing.
        assertEquals(emptyList<QaEntry>(), StandardsQa.historyFromJson("not json"))
    }
}
