/*
 * Maps a table row to its stored XML text, unchanged, for joining rows back together.
 */
package com.ralterel.app

object KeptHeadXml : (AgnosticFill.TRow) -> CharSequence {
    override fun invoke(it: AgnosticFill.TRow): CharSequence = it.xml
}
