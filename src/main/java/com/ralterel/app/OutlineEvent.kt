/*
 * Holds one outline event: a kind character, a sortable index and its XML text.
 */
package com.ralterel.app

internal data class OutlineEvent(val kind: Char, val index: Int, val xml: String)
