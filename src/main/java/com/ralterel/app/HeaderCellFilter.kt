/*
 * Keeps strings of at most 60 characters after trimming that are not all digits, so "  42 " is
 * rejected and an empty string passes.
 */
package com.ralterel.app

internal val HeaderCellFilter: (String) -> Boolean =
    { c -> c.trim().length <= 60 && !Regex("^\\d+$").matches(c.trim()) }
