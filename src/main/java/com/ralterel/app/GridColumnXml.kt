/*
 * Emits one w:gridCol of width colW regardless of index, so mapping n indices gives n equal
 * columns.
 */
package com.ralterel.app

private class GridColumnXml(private val colW: Int) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence {
        return "<w:gridCol w:w=\"$colW\"/>"
    }
}
