/*
 * Splits a HouseDoc field on newlines, trims each line and drops blank ones; a missing field
 * yields an empty list.
 */
package com.ralterel.app

internal class DrillRecordLines(
    private val doc: HouseDoc
) : (String) -> List<String> {
    override fun invoke(k: String): List<String> {
        val s: String? = doc.fields[k]
        return (s ?: "").split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }
}
