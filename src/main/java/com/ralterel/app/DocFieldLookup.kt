/*
 * Reads a named field from a HouseDoc and returns an empty string when the field is absent.
 */
package com.ralterel.app

internal class DocFieldLookup(
    private val doc: HouseDoc
) : (String) -> String {
    override fun invoke(k: String): String {
        val s: String? = doc.fields[k]
        return s ?: ""
    }
}
