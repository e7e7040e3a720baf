/*
 * Emits a slide Relationship with the triple's third value as Id; Target drops a leading "ppt/",
 * e.g. ppt/slides/slide1.xml becomes slides/slide1.xml.
 */
package com.ralterel.app

val SlideRelationship = { sl: Triple<String, String, String> ->
    val target = sl.first.removePrefix("ppt/")
    """<Relationship Id="${sl.third}" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide" Target="$target"/>"""
}
