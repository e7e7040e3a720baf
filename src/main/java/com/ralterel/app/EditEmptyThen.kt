package com.ralterel.app

import java.util.Comparator

/**
 * Wraps base and breaks its ties by emptiness, where start == end means empty.
 */
class EditEmptyThen(private val base: Comparator<MethodStatementFill.Edit>) :
  Comparator<MethodStatementFill.Edit> {

  override fun compare(a: MethodStatementFill.Edit, b: MethodStatementFill.Edit): Int {
    val c = base.compare(a, b)

    if (c != 0) return c

    // On equal start, non-empty edits sort before empty (insert-only) edits
    return compareValues(
      a.start == a.end,
      b.start == b.end
    )
  }
}
