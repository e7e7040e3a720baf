package com.ralterel.app

/** A block of deck content: a heading and its body text. */
data class DeckSection(val heading: String, val body: String)
