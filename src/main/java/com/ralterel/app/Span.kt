/*
 * Holds a start and end position pair, which as a data class is compared by value.
 */
package com.ralterel.app

data class Span(val start: Int, val end: Int)
