/*
 * Pairs a heading level with its ProcedureFill.Span and a raw string.
 */
package com.ralterel.app

private data class HeadingEntry(val level: Int, val span: ProcedureFill.Span, val raw: String)
