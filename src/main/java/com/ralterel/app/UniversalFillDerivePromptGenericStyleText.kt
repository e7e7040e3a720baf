/*
 * Truncates a string to its first 200 characters; shorter strings pass through unchanged.
 */
package com.ralterel.app

private object UniversalFillDerivePromptGenericStyleText : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return it.take(200)
    }
}
