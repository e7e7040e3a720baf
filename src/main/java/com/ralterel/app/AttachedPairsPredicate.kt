/*
 * Tests whether a pair's first value, as mapped by StudioFormActivity.attachedPairsPairKey, equals
 * "location".
 */
package com.ralterel.app

internal object AttachedPairsPredicate : (Pair<String, String>) -> Boolean {
    override fun invoke(it: Pair<String, String>): Boolean {
        return StudioFormActivity.attachedPairsPairKey(it.first) == "location"
    }
}
