/*
 * Uppercases the first character of a word; an empty string is returned unchanged.
 */
package com.ralterel.app

private object UniversalFillDeriveTopicTitleTitled : (String) -> CharSequence {
    override fun invoke(w: String): CharSequence {
        return w.replaceFirstChar { it.uppercaseChar() }
    }
}
