/*
 * Sorts MethodStatementFill edits by start offset, highest first, by swapping the operands.
 */
package com.ralterel.app

import java.util.Comparator

class EditStartDescending : Comparator<MethodStatementFill.Edit> {
  override fun compare(a: MethodStatementFill.Edit, b: MethodStatementFill.Edit): Int =
    compareValues(b.start, a.start)
}
