/*
 * Yields a match's first captured group and drops the rest of the matched text.
 */
package com.ralterel.app

internal object FlattenTxPartText : (MatchResult) -> String {
  override fun invoke(it: MatchResult): String {
    return it.groupValues[1]
  }
}
