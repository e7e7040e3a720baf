/*
 * Immutable description of one calculator input, holding its display text, kind, defaults for
 * numeric or choice entry, and validation flags.
 */
package com.ralterel.app

data class CalcField(
    val key: String,
    val label: String,
    val kind: FieldKind = FieldKind.NUMBER,
    val default: Double = 0.0,
    val options: List<String> = emptyList(),
    val defaultOption: Int = 0,
    val required: Boolean = false,
    val mustBePositive: Boolean = false,
    /** Prefilled from the project's man-hours log. */
    val fromLog: Boolean = false
)
