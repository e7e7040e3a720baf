/*
 * Predicate that matches lines starting with the full purpose-of-drill label.
 */
package com.ralterel.app

private val PURPOSE = { line: String -> line.startsWith("The Purpose of Drill:") }
