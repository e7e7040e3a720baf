package com.ralterel.app

/**
 * Wraps wp08Norm in the (String) -> CharSequence shape that joinToString takes as its transform.
 */
internal val ReferenceNorm: (String) -> CharSequence = { Wp08Understanding.wp08Norm(it) }
