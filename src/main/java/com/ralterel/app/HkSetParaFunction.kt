/*
 * Sets one paragraph's text in a shape whose name matches exactly; every other shape comes back
 * unchanged.
 */
package com.ralterel.app

internal class HkSetParaFunction(
    private val name: String,
    private val para: Int,
    private val value: String,
) : Function1<String, String> {
    override fun invoke(sp: String): String {
        if (HouseFill.PptxForm.shapeName(sp) != name) return sp
        return HouseFill.PptxForm.setShapeParagraphText(sp, para, value)
    }
}
