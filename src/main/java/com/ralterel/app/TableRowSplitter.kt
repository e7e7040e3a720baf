/*
 * Splits a matched row's text into every match of the given pattern, in order; no matches gives an
 * empty list.
 */
package com.ralterel.app

import kotlin.text.MatchResult
import kotlin.text.Regex

internal class TableRowSplitter(private val tcRe: Regex) : (MatchResult) -> List<String> {
        override fun invoke(rm: MatchResult): List<String> = tcRe.findAll(rm.value).map { it.value }.toList()
    }
