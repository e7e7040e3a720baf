/*
 * Parses the first capture group as an Int; non-numeric or overflowing text gives null.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal val MaxRidFromMatch = { m: MatchResult -> m.groupValues[1].toIntOrNull() }
