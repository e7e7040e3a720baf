package com.ralterel.app

private const val NOISE_BUFFER = 4096
private const val NOISE_SAMPLE_RATE = 44100
/**
 * Request code that identifies the audio permission result for noise measurement.
 */
private const val REQ_NOISE_AUDIO = 9260
