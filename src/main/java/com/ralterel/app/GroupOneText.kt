/*
 * Returns a match's first capture group; the pattern must define that group, or the index lookup
 * throws.
 */
package com.ralterel.app

internal val GroupOneText: (MatchResult) -> CharSequence = { it.groupValues[1] }
