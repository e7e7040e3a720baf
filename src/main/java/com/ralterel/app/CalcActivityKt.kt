/*
 * Shared constants: audio buffer size, sample rate in hertz, and a request code.
 */
package com.ralterel.app

internal const val NOISE_BUFFER = 4096
internal const val NOISE_SAMPLE_RATE = 44100
internal const val REQ_NOISE_AUDIO = 9260
