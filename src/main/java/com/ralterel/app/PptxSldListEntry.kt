/*
 * Builds a p:sldId element from a triple, taking id from second and r:id from third.
 */
package com.ralterel.app

    internal object PptxSldListEntry : Function1<Triple<String, String, String>, CharSequence> {
        override fun invoke(it: Triple<String, String, String>): CharSequence = "<p:sldId id=\"${it.second}\" r:id=\"${it.third}\"/>"
    }
