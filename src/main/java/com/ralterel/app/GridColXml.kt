/*
 * Turns one column width into a WordprocessingML gridCol element string.
 */
package com.ralterel.app

object GridColXml : Function1<Int, CharSequence>
{
    override fun invoke(w: Int): CharSequence = "<w:gridCol w:w=\"" + w + "\"/>"
}
