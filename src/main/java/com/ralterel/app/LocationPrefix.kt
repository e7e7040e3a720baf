/*
 * Predicate that is true when a line starts exactly with the location label, and case matters.
 */
package com.ralterel.app

private val LOCATION = { line: String -> line.startsWith("Location:") }
