/*
 * Renders a triple as a p:sldId element, with the second value as id and the third as r:id.
 */
package com.ralterel.app

private object UniversalFillCampaignGateSldList : (kotlin.Triple<String, String, String>) -> CharSequence {
    override fun invoke(it: kotlin.Triple<String, String, String>): CharSequence {
        return "<p:sldId id=\"" + it.second + "\" r:id=\"" + it.third + "\"/>"
    }
}
