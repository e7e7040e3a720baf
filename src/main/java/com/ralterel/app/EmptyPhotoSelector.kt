/*
 * Selects photos for an observation but always returns an empty list, whatever the flag.
 */
package com.ralterel.app

object EmptyPhotoSelector : (Observation, Boolean) -> List<ByteArray> {
    override fun invoke(observation: Observation, flag: Boolean): List<ByteArray> = emptyList()
}
