package com.ralterel.app

// Upper-cases the first character of a word.
internal class TopicPhraseCapitalize : (String) -> CharSequence {
    /**
     * The guard avoids indexing an empty word; the rest keeps its case.
     */
    override fun invoke(w: String) = if (w.isEmpty()) w else w[0].uppercaseChar() + w.substring(1)
}
