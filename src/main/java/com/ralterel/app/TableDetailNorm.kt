package com.ralterel.app

/**
 * Applies the same wp08Norm call as ReferenceNorm, kept as its own transform.
 */
internal val TableDetailNorm: (String) -> CharSequence = { Wp08Understanding.wp08Norm(it) }
