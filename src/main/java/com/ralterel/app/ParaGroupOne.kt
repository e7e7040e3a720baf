/*
 * Returns capture group one of a match; a pattern without that group makes the index lookup throw.
 */
package com.ralterel.app

internal val ParaGroupOne: (MatchResult) -> CharSequence = { it.groupValues[1] }
