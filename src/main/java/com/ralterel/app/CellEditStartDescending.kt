/*
 * Sorts MethodStatementFill edits by start offset descending, by comparing b before a.
 */
package com.ralterel.app

import java.util.Comparator

class CellEditStartDescending : Comparator<MethodStatementFill.Edit> {
  override fun compare(a: MethodStatementFill.Edit, b: MethodStatementFill.Edit): Int =
    compareValues(b.start, a.start)
}
