/*
 * Predicate that matches lines beginning exactly with the planned-date label.
 */
package com.ralterel.app

private val PLANNED_DATE = { line: String -> line.startsWith("Planned date:") }
