/*
 * Noise levels whose name NoisePrompts writes into the advice prompt as the action band.
 */
package com.ralterel.app

enum class NoiseBand { LOW, MODERATE, ACTION, HIGH, VERY_HIGH }
