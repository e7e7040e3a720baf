/*
 * Bundles a row number, its raw source and its cells; cell(col) scans the list and returns the
 * first cell with that column, or null.
 */
package com.ralterel.app

class XRow(val r: Int, val raw: String, val cells: List<XCell>) {
    fun cell(col: Int): XCell? = cells.firstOrNull { it.col == col }
}
