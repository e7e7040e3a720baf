package com.ralterel.app

/** Resolved deck content: header title and sub-line, text sections and photos. */
data class DeckContent(
    val title: String,
    val subLine: String,
    val sections: List<DeckSection>,
    val photos: List<ByteArray>,
    val pairPhotos: Boolean = false,
)
