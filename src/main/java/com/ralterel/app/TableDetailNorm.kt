package com.ralterel.app

/**
 * Applies the same norm call as ReferenceNorm, kept as its own transform.
 */
internal val TableDetailNorm: (String) -> CharSequence = { TextUnderstanding.norm(it) }
