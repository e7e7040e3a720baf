/*
 * Replacement callback that turns any matched text tag into an empty a:t.
 */
package com.ralterel.app

internal object BlankConnectorTagReplacer : (MatchResult) -> CharSequence {
    override fun invoke(tag: MatchResult) = "<a:t></a:t>"
}
