package com.ralterel.app

internal object StaleHitSummary : (com.ralterel.app.UniversalFill.StaleHit) -> CharSequence {
    /**
     * Formats each hit as the value followed by "[location: context]", e.g. "v [loc: ctx]".
     */
    override fun invoke(p1: com.ralterel.app.UniversalFill.StaleHit): CharSequence = p1.value + " [" + p1.location + ": " + p1.context + "]"
}
