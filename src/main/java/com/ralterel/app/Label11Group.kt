/*
 * Returns the text of a match's first capture group; it throws if the pattern has no group.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private val Label11Group = { m: MatchResult -> m.groupValues[1] }
