/*
 * Passing b before a to compareValues reverses the natural order, and equal timestamps compare as
 * 0.
 */
package com.ralterel.app

import kotlin.comparisons.compareValues

/** Newest first, by generatedAt. */
class GeneratedAtDescending : Comparator<GeneratedReport> {
    override fun compare(a: GeneratedReport, b: GeneratedReport): Int =
        compareValues(b.generatedAt, a.generatedAt)
}
