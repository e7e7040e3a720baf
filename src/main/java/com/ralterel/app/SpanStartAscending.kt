/*
 * Orders MethodStatementFill spans by start offset, so the smallest start comes first.
 */
package com.ralterel.app

import java.util.Comparator

class SpanStartAscending : Comparator<MethodStatementFill.Span> {
  override fun compare(a: MethodStatementFill.Span, b: MethodStatementFill.Span): Int =
    compareValues(a.start, b.start)
}
