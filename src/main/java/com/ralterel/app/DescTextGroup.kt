/*
 * Returns the first capture group of a match; it throws if the pattern has no group.
 */
package com.ralterel.app

import kotlin.text.MatchResult

private val DescTextGroup = { m: MatchResult -> m.groupValues[1] }
