/*
 * Orders FreshFilePassItem values by start offset, largest start first.
 */
package com.ralterel.app

import java.util.Comparator

class FreshItemStartDescending : Comparator<FreshFilePassItem> {
  override fun compare(a: FreshFilePassItem, b: FreshFilePassItem): Int =
    compareValues(b.start, a.start)
}
