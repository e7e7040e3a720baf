/*
 * Renders a StaleHit as "value [location: context]" for joining into text.
 */
package com.ralterel.app

internal object StaleHitSummary : (com.ralterel.app.UniversalFill.StaleHit) -> CharSequence {
    override fun invoke(hit: UniversalFill.StaleHit): CharSequence = hit.value + " [" + hit.location + ": " + hit.context + "]"
}
