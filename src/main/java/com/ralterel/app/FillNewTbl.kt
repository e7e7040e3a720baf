package com.ralterel.app

/** Emits each row's XML, with the record's header row cleaned of its cell contents. */
class FillNewTbl(
    private val table: AgnosticFill.TTable,
    private val rec: AgnosticFill.RecordInfo
) : (AgnosticFill.TRow) -> CharSequence {
    /**
     * headerRow must be a valid index into rows; === cleans only that exact row object.
     */
    override fun invoke(r: AgnosticFill.TRow): CharSequence =
        if (r === table.rows[rec.headerRow]) AgnosticFill.cleanRowHeaderCells(r.xml) else r.xml
}
