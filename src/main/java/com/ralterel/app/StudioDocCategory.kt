package com.ralterel.app

/** One category choice: the stored docType value shown as friendly label. */
data class StudioDocCategory(val docType: String, val name: String)
