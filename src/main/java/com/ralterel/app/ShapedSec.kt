package com.ralterel.app

// One shaped output section: its heading, the body written for it, its tables and its list items.
internal data class ShapedSec(
        val heading: String,
        val body: String?,
        val tabs: List<UniversalFill.SampleOutlineTable>,
        val listItems: List<String> = emptyList()
)
