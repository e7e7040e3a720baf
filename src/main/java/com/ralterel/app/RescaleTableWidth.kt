/*
 * Rebuilds a matched w:tcW with its width scaled by factor and rounded, so 1000 at 0.85 becomes
 * 850.
 */
package com.ralterel.app

import kotlin.math.roundToInt

class RescaleTableWidth(private val factor: Double) : (MatchResult) -> CharSequence {
  override fun invoke(m: MatchResult): CharSequence {
    val n = m.groupValues[1].toInt()
    return "<w:tcW w:w=\"${(n * factor).roundToInt()}\"/>"
  }
}
