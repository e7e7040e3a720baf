/*
 * Maps each table row to its XML, swapping in cleanedHeader's value for the header row.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

private class RowOrHeaderXml(
    private val table: AgnosticFill.TTable,
    private val rec: AgnosticFill.RecordInfo,
    private val cleanedHeader: Ref.ObjectRef<String>
) : (AgnosticFill.TRow) -> CharSequence {
    override fun invoke(r: AgnosticFill.TRow): CharSequence {
        // The === check replaces only the exact row object at headerRow, and the ref is read when
        // each row is mapped.
        return if (r === table.rows[rec.headerRow]) cleanedHeader.element else r.xml
    }
}
