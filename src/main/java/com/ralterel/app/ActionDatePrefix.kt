/*
 * Predicate that matches lines beginning, case-sensitively, with the action-date label.
 */
package com.ralterel.app

private val ACTION_DATE = { line: String -> line.startsWith("Action date:") }
