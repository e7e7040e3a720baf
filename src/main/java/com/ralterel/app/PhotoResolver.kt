/*
 * Finds the photo bytes for an observation, taking the closeout photo when the flag is set and the
 * regular one otherwise. Ids starting with "ai-pair-" are resolved through PhotoPairing from the
 * shared row and photo Refs, which are read at call time.
 */
package com.ralterel.app

import java.io.File
import kotlin.jvm.internal.Ref

internal class PhotoResolver(
    private val aiRows: Ref.ObjectRef<List<PhotoPairing.PairedRow>>,
    private val pairInputPhotos: Ref.ObjectRef<List<ByteArray>>,
    private val store: Store
) : (Observation, Boolean) -> ByteArray? {
    override fun invoke(obs: Observation, closeout: Boolean): ByteArray? {
        val id = obs.id
        var bytes: ByteArray? = null
        if (id.startsWith("ai-pair-")) {
            bytes = PhotoPairing.bytesForSynthetic(obs.id, closeout, aiRows.element, pairInputPhotos.element)
        } else {
            val closeoutPhotoRel: String? = if (closeout) obs.closeoutPhotoRel else obs.photoRel
            // A null or blank path gives no file, so no stored photo is loaded.
            val file: File? = if (closeoutPhotoRel.isNullOrBlank()) null else store.photoFile(closeoutPhotoRel)
            // Returns null when the file is missing; otherwise the photo is loaded through
            // reportPhotoBytes with the values 1200 and 80.
            if (file != null && file.exists()) {
                bytes = PhotoUtil.reportPhotoBytes(file, 1200, 80)
            }
        }
        return bytes
    }
}
