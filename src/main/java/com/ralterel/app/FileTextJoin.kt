/*
 * Joins strings with " | "; an empty list yields an empty string.
 */
package com.ralterel.app

internal object FileTextJoin : kotlin.jvm.functions.Function1<List<String>, CharSequence> {
    override fun invoke(texts: List<String>): CharSequence = texts.joinToString(" | ")
}
