/*
 * Plain immutable record for one scaffold type, with generated equality and copy.
 */
package com.ralterel.app

data class ScaffoldType(
    val id: String,
    val name: String,
    val image: String,
    val easy: String,
    val keyPoints: List<String>,
    val standard: String,
)
