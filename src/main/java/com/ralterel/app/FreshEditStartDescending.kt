/*
 * Orders MethodStatementFill edits by start offset descending, so later starts sort first.
 */
package com.ralterel.app

import java.util.Comparator

class FreshEditStartDescending : Comparator<MethodStatementFill.Edit> {
  override fun compare(a: MethodStatementFill.Edit, b: MethodStatementFill.Edit): Int =
    compareValues(b.start, a.start)
}
