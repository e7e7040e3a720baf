/*
 * Returns the section given at construction for every run index.
 */
package com.ralterel.app

class FixedPageLookup(private val narrowest: OverflowMeasure.DocxSection) : Function1<Int, OverflowMeasure.DocxSection> {
    override fun invoke(run: Int): OverflowMeasure.DocxSection = narrowest
}
