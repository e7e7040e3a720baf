/*
 * Renders a triple as a slide Relationship element: the third value becomes Id, and the first,
 * minus any leading ppt/ prefix, becomes Target.
 */
package com.ralterel.app

private object UniversalFillCampaignGateSlideRels : (kotlin.Triple<String, String, String>) -> CharSequence {
    override fun invoke(it: kotlin.Triple<String, String, String>): CharSequence {
        return "<Relationship Id=\"" + it.third + "\" Type=\"http://schemas.openxmlformats.org/" + "officeDocument/2006/relationships/slide\" Target=\"" + it.first.removePrefix("ppt/") + "\"/>"
    }
}
