package com.ralterel.app

data class NameplateResult(
    val model: String,            // extracted model/type designation, "" if none
    val nameSuggestion: String?,  // raw line that contains the model (for context), or null
    val rawText: String,
)
