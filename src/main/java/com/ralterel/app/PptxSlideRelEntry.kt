/*
 * Builds a slide Relationship element from a triple, using third as its Id and first as the part
 * path.
 */
package com.ralterel.app

    internal object PptxSlideRelEntry : Function1<Triple<String, String, String>, CharSequence> {
        override fun invoke(it: Triple<String, String, String>): CharSequence {
            // For example, ppt/slides/slide3.xml becomes slides/slide3.xml; a path without the
            // prefix is kept as it is.
            val p = it.first.removePrefix("ppt/")
            return "<Relationship Id=\"${it.third}\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide\" Target=\"$p\"/>"
        }
    }
