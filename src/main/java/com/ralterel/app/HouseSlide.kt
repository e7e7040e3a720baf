package com.ralterel.app

/** One content slide: title, intro and body. */
data class HouseSlide(val title: String = "", val intro: String = "", val body: String = "")
