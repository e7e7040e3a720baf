/*
 * Looks up the extra images for an observation by its id together with the closeout flag, and
 * returns an empty list when there are none.
 */
package com.ralterel.app

internal class TableOutResolver(
    private val extraMap: HashMap<Pair<String, Boolean>, List<ByteArray>>
) : (Observation, Boolean) -> List<ByteArray> {
    override fun invoke(obs: Observation, closeout: Boolean): List<ByteArray> {
        val list = extraMap[obs.id to closeout]
        return list ?: emptyList()
    }
}
