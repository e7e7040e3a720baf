/*
 * Predicate that is true only when a line starts with the exact introduction label.
 */
package com.ralterel.app

private val INTRODUCTION = { line: String -> line.startsWith("Introduction:") }
