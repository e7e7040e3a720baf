package com.ralterel.app

/** A scaffolding component from the catalog — id, name, image asset and plain-English description. */
data class ScaffoldComponent(
    val id: String,
    val name: String,
    val image: String,
    val easy: String
)
