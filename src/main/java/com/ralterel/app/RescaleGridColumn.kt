package com.ralterel.app

import kotlin.jvm.internal.Ref

// Replaces each gridCol in turn with the next width from newGrid
class RescaleGridColumn(
  private val newGrid: List<Int>,
  private val gi: Ref.IntRef
) : (MatchResult) -> CharSequence {
  override fun invoke(it: MatchResult): CharSequence {
    // gi advances once per match, so newGrid needs one width per gridCol.
    val v = newGrid[gi.element++]
    return "<w:gridCol w:w=\"$v\"/>"
  }
}
