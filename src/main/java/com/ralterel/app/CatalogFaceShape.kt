package com.ralterel.app

/** A face shape and its description. */
data class CatalogFaceShape(
    val shape: String,
    val description: String
)
