/*
 * Rewrites every layoutInCell="1" in the matched text to layoutInCell="0", leaving the rest
 * unchanged.
 */
package com.ralterel.app

val layoutInCellReset =
    { m: MatchResult -> m.value.replace("layoutInCell=\"1\"", "layoutInCell=\"0\"") }
