/*
 * Strips leading and trailing whitespace, in the (String) -> CharSequence shape used as a
 * transform.
 */
package com.ralterel.app

internal val TrimmedText: (String) -> CharSequence = { it.trim() }
