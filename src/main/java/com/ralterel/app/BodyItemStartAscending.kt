/*
 * Orders MethodStatementFill body items by start offset, smallest start first, so sorting puts
 * them in ascending position.
 */
package com.ralterel.app

import java.util.Comparator

class BodyItemStartAscending : Comparator<MethodStatementFill.BodyItem> {
  override fun compare(a: MethodStatementFill.BodyItem, b: MethodStatementFill.BodyItem): Int =
    compareValues(a.start, b.start)
}
