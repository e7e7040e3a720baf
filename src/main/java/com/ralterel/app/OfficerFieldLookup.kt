/*
 * Looks up a key in the officer map and returns an empty string when it is missing.
 */
package com.ralterel.app

internal class OfficerFieldLookup(
    private val officer: Map<String, String>
) : (String) -> String {
    override fun invoke(k: String): String {
        return officer[k] ?: ""
    }
}
