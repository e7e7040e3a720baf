/*
 * Passes each string through AgnosticFill.normGateValue so it can serve as a mapping function.
 */
package com.ralterel.app

object FillJoinedNorm : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = AgnosticFill.normGateValue(it)
}
