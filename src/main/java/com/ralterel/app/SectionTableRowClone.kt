/*
 * Renders one new table row from cell strings by rewriting the cells of a template row's XML.
 */
package com.ralterel.app

class SectionTableRowClone(
    private val dataRows: List<MethodStatementFill.Span>,
    private val last: MethodStatementFill.Span
) : Function1<List<String>, CharSequence>
{
    /**
     * The template is what donorRow returns for the last data index and the cell count, or last
     * when that is null.
     */
    override fun invoke(newRow: List<String>): CharSequence = MethodStatementFill.rewriteRowCells((MethodStatementFill.donorRow(dataRows, dataRows.size - 1, newRow.size) ?: last).xml, newRow)
}
