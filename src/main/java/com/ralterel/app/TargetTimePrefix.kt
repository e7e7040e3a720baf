/*
 * Predicate that matches lines beginning exactly with the target-time label.
 */
package com.ralterel.app

private val TARGET_TIME = { line: String -> line.startsWith("Target Time:") }
