package com.ralterel.app

/**
 * Wraps norm in the (String) -> CharSequence shape that joinToString takes as its transform.
 */
internal val ReferenceNorm: (String) -> CharSequence = { TextUnderstanding.norm(it) }
