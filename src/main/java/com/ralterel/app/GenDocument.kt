package com.ralterel.app

/**
 * A generated document: its title and reference, then either sections (reports, plans, letters)
 * or slides (presentations). [docRef] is set after parsing, from the stored JSON or the register.
 */
data class GenDocument(
    val title: String,
    var docRef: String = "",
    val sections: List<GenSection> = emptyList(),
    val slides: List<GenSlide> = emptyList(),
)
