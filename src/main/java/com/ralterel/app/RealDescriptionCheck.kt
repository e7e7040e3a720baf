/*
 * Accepts non-blank text that is 200 characters or longer, or that ends with ".", "!" or "?" once
 * trailing whitespace is ignored.
 */
package com.ralterel.app

private val RealDescriptionCheck = { s: String ->
    val t = s.trimEnd()
    s.isNotBlank() && (s.length >= 200 || t.endsWith(".") || t.endsWith("!") || t.endsWith("?"))
}
