package com.ralterel.app

/** Per-shape shrink factor (<1 smaller) and its edit span. */
data class ByShape(val scale: Double, val spanStart: Int, val spanEnd: Int, val txBody: String)
