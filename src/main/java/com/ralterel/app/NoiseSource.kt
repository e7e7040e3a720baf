/*
 * Source types the officer can pick; NoisePrompts prints the chosen name with its typical dB(A)
 * range.
 */
package com.ralterel.app

enum class NoiseSource { GENERATOR, BREAKER, CRUSHER, GRINDING, GENERAL }
