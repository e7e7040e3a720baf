package com.ralterel.app

/** Photo lookup that never supplies a photo. */
internal val buildNoPhoto: (Observation, Boolean) -> Nothing? = { _, _ -> null }
