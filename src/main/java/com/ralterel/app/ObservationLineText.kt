/*
 * Formats an observation as a bullet line made of "#", its item number, a space and its element.
 */
package com.ralterel.app

internal object ObservationLineText : (Observation) -> CharSequence {
    override fun invoke(it: Observation): CharSequence {
        return "\u2022 #" + it.itemNo + " " + it.element
    }
}
