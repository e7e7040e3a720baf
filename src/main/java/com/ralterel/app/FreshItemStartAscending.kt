/*
 * Orders FreshFilePassItem values by start offset, smallest start first.
 */
package com.ralterel.app

import java.util.Comparator

class FreshItemStartAscending : Comparator<FreshFilePassItem> {
  override fun compare(a: FreshFilePassItem, b: FreshFilePassItem): Int =
    compareValues(a.start, b.start)
}
