/*
 * Pairs an integer index with its text; being a data class, it compares by value.
 */
package com.ralterel.app

internal data class Cand(val idx: Int, val text: String)
