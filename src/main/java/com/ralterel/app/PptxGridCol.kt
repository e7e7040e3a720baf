/*
 * Renders a width as an a:gridCol element, e.g. 914400 gives w="914400".
 */
package com.ralterel.app

internal object PptxGridCol : Function1<Long, CharSequence> {
            override fun invoke(w: Long): CharSequence = "<a:gridCol w=\"$w\"/>"
        }
