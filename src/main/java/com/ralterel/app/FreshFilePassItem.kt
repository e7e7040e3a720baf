/*
 * Records one item's offset range, table flag and XML; toString labels it Item.
 */
package com.ralterel.app

data class FreshFilePassItem(val start: Int, val end: Int, val isTable: Boolean, val xml: String) {
  override fun toString(): String = "Item(start=$start, end=$end, isTable=$isTable, xml=$xml)"
}
