/*
 * Describes a titled unit conversion as a pair of forward and inverse functions.
 */
package com.ralterel.app

data class ConvDef(
    val id: String,
    val title: String,
    val fromUnit: String,
    val toUnit: String,
    val fwd: (Double) -> Double,   // fromUnit -> toUnit
    val inv: (Double) -> Double    // toUnit -> fromUnit
)
