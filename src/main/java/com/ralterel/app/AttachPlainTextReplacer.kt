package com.ralterel.app

import kotlin.jvm.internal.Ref

// The first <w:t> gets the whole text, every later one is emptied; the flag is shared with the caller.
class AttachPlainTextReplacer(private val first: Ref.BooleanRef, private val text: String) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        // Later matches keep their attributes but lose their text.
        if (!first.element) return "<w:t${m.groupValues[1]}></w:t>"
        // Cleared before the text is written, so every later match is blanked.
        first.element = false
        val attrs = m.groupValues[1]
        // An existing xml:space is kept as it is. Otherwise preserve is added so leading and
        // trailing spaces in the text survive.
        val spacedAttrs = if (attrs.contains("xml:space")) attrs else "$attrs xml:space=\"preserve\""
        return "<w:t$spacedAttrs>${AttachFill.esc(text)}</w:t>"
    }
}
