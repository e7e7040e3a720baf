/*
 * Caps a matched w:tblW at target dxa; with target 9000, 10000 becomes 9000 and 8000 stays.
 */
package com.ralterel.app

class RescaleWideTable(private val target: Int) : (MatchResult) -> CharSequence {
  override fun invoke(m: MatchResult): CharSequence {
    val n = m.groupValues[1].toInt()
    return if (n > target) "<w:tblW w:w=\"$target\" w:type=\"dxa\"/>" else m.value
  }
}
