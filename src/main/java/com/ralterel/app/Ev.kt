/*
 * Pairs a kind string with the span it is recorded against.
 */
package com.ralterel.app

data class Ev(val kind: String, val span: OverflowMeasure.Span)
