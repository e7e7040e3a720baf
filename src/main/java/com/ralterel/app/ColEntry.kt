/*
 * Holds one column range from min to max, with an optional width and style.
 */
package com.ralterel.app

data class ColEntry(val min: Int, val max: Int, val width: Double?, val style: Int? = null)
