/*
 * Tests whether a text is non-blank and, after GoodPracticeContent.normName, equals either best or
 * the document title.
 */
package com.ralterel.app

private class NameOnlyCheck(
    private val best: String,
    private val doc: HouseDoc,
) : (String) -> Boolean {
    /**
     * Blank input is rejected first, so normName is never called on it.
     */
    override fun invoke(it: String): Boolean =
        it.isNotBlank() &&
            (GoodPracticeContent.normName(it) == GoodPracticeContent.normName(best) ||
                GoodPracticeContent.normName(it) == GoodPracticeContent.normName(doc.title))
}
