/*
 * Formats a slide list entry using the triple's second value as id and third as r:id, ignoring the
 * first.
 */
package com.ralterel.app

val SldListEntry = { sl: Triple<String, String, String> ->
    """<p:sldId id="${sl.second}" r:id="${sl.third}"/>"""
}
