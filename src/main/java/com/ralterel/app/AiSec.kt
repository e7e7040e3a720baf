/*
 * Holds one section's heading, norm, body text and list items; the list items default to empty.
 */
package com.ralterel.app

internal data class AiSec(
        val heading: String,
        val norm: String,
        val body: String,
        val listItems: List<String> = emptyList()
)
