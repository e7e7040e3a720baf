package com.ralterel.app

/**
 * A client-facing document format: its form reference, template asset, fields and the AI
 * guidance / JSON schema used to fill it.
 */
class HouseFormat(
    val key: String,
    val id: String,
    val title: String,
    val formRef: String,             // printed form reference
    val asset: String,
    val ext: String,
    val fields: List<HouseField> = emptyList(),
    val pending: Boolean = false,
    val aiGuidance: String = "",
    val jsonSchema: String = "",
    val rowsHeader: List<String> = emptyList(),
    val rows2Header: List<String> = emptyList(),
    val scrub: List<String> = emptyList(),
)
