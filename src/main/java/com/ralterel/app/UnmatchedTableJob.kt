/*
 * Carries one table job's idx, pos, XML, row count and anchor; UnmatchedTablesByDesc sorts jobs by
 * pos, descending.
 */
package com.ralterel.app

data class UnmatchedTableJob(val idx: Int, val pos: Int, val tableXml: String, val rows: Int, val anchor: AgnosticFill.InsertAnchor)
