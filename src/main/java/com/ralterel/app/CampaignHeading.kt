/*
 * Returns a CampaignItem's heading as a CharSequence, matching joinToString's transform parameter
 * type.
 */
package com.ralterel.app

internal object CampaignHeading : kotlin.jvm.functions.Function1<com.ralterel.app.UniversalFill.CampaignItem, CharSequence> {
    override fun invoke(item: com.ralterel.app.UniversalFill.CampaignItem): CharSequence = item.heading
}
