/*
 * Maps a regex match to its capture group one, unescaped through UniversalFill.unesc.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private object UniversalFillCampaignGateVisibleText : (MatchResult) -> CharSequence {
    override fun invoke(it: MatchResult): CharSequence {
        return UniversalFill.unesc(it.groupValues[1])
    }
}
