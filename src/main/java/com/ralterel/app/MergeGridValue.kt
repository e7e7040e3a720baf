/*
 * Parses a match's first capture group as an Int; non-numeric text throws.
 */
package com.ralterel.app

internal object MergeGridValue : (MatchResult) -> Int {
  override fun invoke(it: MatchResult): Int {
    return it.groupValues[1].toInt()
  }
}
