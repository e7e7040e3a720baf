/*
 * Maps a string to its first character uppercased, or to an empty string when the input is empty.
 */
package com.ralterel.app

internal val AcronymFirstLetter: (String) -> CharSequence =
    { it.firstOrNull()?.uppercase() ?: "" }
