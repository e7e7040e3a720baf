/*
 * Labels an observation with its element, a colon and at most the first 60 characters of its text.
 */
package com.ralterel.app

internal object OverflowNoteName : (Observation) -> CharSequence {
    override fun invoke(o: Observation): CharSequence {
        return o.element + ": " + o.observationText.take(60)
    }
}
