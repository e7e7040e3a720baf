package com.ralterel.app

/** One heading candidate: its start and end offsets, its XML, its number and its text. */
data class RenumberCand(val s: Int, val e: Int, val xml: String, val num: Int, val text: String)
