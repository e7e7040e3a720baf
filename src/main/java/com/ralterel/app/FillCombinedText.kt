/*
 * Maps an index-text pair to its text, dropping the Int key.
 */
package com.ralterel.app

private object FillCombinedText : ((Pair<Int, String>) -> CharSequence) {
    override fun invoke(entry: Pair<Int, String>): CharSequence = entry.second
}
