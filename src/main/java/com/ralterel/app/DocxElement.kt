package com.ralterel.app

/** A top-level body element with its source index, used for ordering. */
data class DocxElement(val kind: String, val index: Int, val xml: String)
