/*
 * Loads an observation's photo as scaled JPEG bytes, choosing the closeout photo when after is
 * true and the original otherwise.
 */
package com.ralterel.app

import java.io.File

private class ObservationOutcome(private val store: Store) : (Observation, Boolean) -> ByteArray? {
  override fun invoke(obs: Observation, after: Boolean): ByteArray? {
    val rel = if (after) obs.closeoutPhotoRel else obs.photoRel
    val f = rel?.let(store::photoFile)
    // A missing path or absent file yields null instead of a read.
    return if (f != null && f.exists()) PhotoUtil.jpegBytesScaled(f, 1200, 80) else null
  }
}
