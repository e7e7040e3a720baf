package com.ralterel.app

/** One generated slide: a short title and bullet lines. */
data class GenSlide(
    val title: String = "",
    val bullets: List<String> = emptyList(),
)
