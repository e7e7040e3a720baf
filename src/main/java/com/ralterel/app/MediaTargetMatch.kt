/*
 * Returns the first capture group of a regex match as a string.
 */
package com.ralterel.app

import kotlin.text.MatchResult

internal val MediaTargetMatch = { m: MatchResult -> m.groupValues[1] }
