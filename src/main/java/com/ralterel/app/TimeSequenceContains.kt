/*
 * Unlike the prefix predicates, this one matches the phrase anywhere within the line.
 */
package com.ralterel.app

private val TIME_SEQUENCE = { line: String -> line.contains("Time Sequence") }
