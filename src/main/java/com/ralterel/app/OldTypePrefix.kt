/*
 * Predicate that matches lines starting with the drill-type label, case-sensitively.
 */
package com.ralterel.app

private val OLD_TYPE = { line: String -> line.startsWith("Type of Drill:") }
