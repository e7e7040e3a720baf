package com.ralterel.app

/** Orders slide part names ("slide12.xml") by their slide number; names without one sort as 0. */
internal val slideNumberOrder: Comparator<String> = compareBy {
    // Uses the first "slideN.xml" in the name, so "slide2.xml" sorts before "slide10.xml", unlike
    // plain string order.
    Regex("slide(\\d+)\\.xml").find(it)?.groupValues?.get(1)?.toIntOrNull() ?: 0
}
