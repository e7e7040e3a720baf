/*
 * Normalizes one string through UniversalFill.normGateValue, for use as a string transform.
 */
package com.ralterel.app

private object UniversalFillCampaignGateNewTextNorm : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return UniversalFill.normGateValue(it)
    }
}
