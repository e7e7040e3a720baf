/*
 * Maps a run index to its section by calling docxPageFor over the stored sections.
 */
package com.ralterel.app

class DocxPageLookup(private val sects: List<OverflowMeasure.DocxSection>) : Function1<Int, OverflowMeasure.DocxSection> {
    override fun invoke(run: Int): OverflowMeasure.DocxSection = OverflowMeasure.docxPageFor(sects, run)
}
