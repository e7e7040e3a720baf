/*
 * Carries a photo's name, type and raw bytes.
 */
package com.ralterel.app

data class CatalogPhoto(
    val name: String,
    val type: String,
    val bytes: ByteArray
)
