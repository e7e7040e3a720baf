/*
 * Orders MethodStatementFill spans by start offset, largest first, by comparing b with a.
 */
package com.ralterel.app

import java.util.Comparator

class SpanStartDescending : Comparator<MethodStatementFill.Span> {
  override fun compare(a: MethodStatementFill.Span, b: MethodStatementFill.Span): Int =
    compareValues(b.start, a.start)
}
