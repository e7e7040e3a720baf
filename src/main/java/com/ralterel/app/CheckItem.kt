package com.ralterel.app

/** One item of a site-measure checklist: a stable [id] the AI answers with, and its label. */
data class CheckItem(val id: String, val name: String)
