package com.ralterel.app

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Small in-memory Office packages for the filler tests. */
object DocFixtures {
    private const val W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" " +
        "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
    private const val PNS = "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\" " +
        "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" " +
        "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""

    fun zip(parts: Map<String, Any>): ByteArray {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { z ->
            for ((n, v) in parts) {
                z.putNextEntry(ZipEntry(n)); z.write(if (v is ByteArray) v else v.toString().toByteArray()); z.closeEntry()
            }
        }
        return bos.toByteArray()
    }

    fun part(bytes: ByteArray, name: String): String = OverflowMeasure.unzipParts(bytes).getValue(name).decodeToString()

    /** Every `<w:t>`/`<a:t>`/`<t>` text of a part, in order. */
    fun texts(xml: String): List<String> = Regex("<(?:w:|a:)?t(?:\\s[^>]*)?>([^<]*)</(?:w:|a:)?t>").findAll(xml)
        .map { AttachFill.unesc(it.groupValues[1]) }.filter { it.isNotEmpty() }.toList()

    fun p(text: String, pPr: String = "", rPr: String = "") = "<w:p>$pPr<w:r>$rPr<w:t xml:space=\"preserve\">$text</w:t></w:r></w:p>"
    fun tbl(vararg rows: List<String>) = "<w:tbl>" + rows.joinToString("") { r ->
        "<w:tr>" + r.joinToString("") { "<w:tc>${p(it)}</w:tc>" } + "</w:tr>"
    } + "</w:tbl>"

    fun docx(body: String, extra: Map<String, Any> = emptyMap()): ByteArray = zip(linkedMapOf<String, Any>(
        "[Content_Types].xml" to "<?xml version=\"1.0\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">" +
            "<Default Extension=\"xml\" ContentType=\"application/xml\"/></Types>",
        "word/document.xml" to "<?xml version=\"1.0\"?><w:document $W><w:body>$body<w:sectPr/></w:body></w:document>",
        "word/_rels/document.xml.rels" to "<?xml version=\"1.0\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"></Relationships>",
    ) + extra)

    /** A text shape at (x, y) sized cx × cy EMU. */
    fun sp(name: String, text: String, x: Long, y: Long, cx: Long, cy: Long, extra: String = "") =
        "<p:sp><p:nvSpPr><p:cNvPr id=\"2\" name=\"$name\"/><p:cNvSpPr/><p:nvPr/></p:nvSpPr>" +
            "<p:spPr><a:xfrm><a:off x=\"$x\" y=\"$y\"/><a:ext cx=\"$cx\" cy=\"$cy\"/></a:xfrm></p:spPr>" +
            "<p:txBody><a:bodyPr>$extra</a:bodyPr><a:p><a:r><a:rPr lang=\"en-US\" sz=\"1800\"/><a:t>$text</a:t></a:r></a:p></p:txBody></p:sp>"

    fun slide(vararg shapes: String) = "<?xml version=\"1.0\"?><p:sld $PNS><p:cSld><p:spTree>${shapes.joinToString("")}</p:spTree></p:cSld></p:sld>"

    fun pptx(slides: List<String>, extra: Map<String, Any> = emptyMap()): ByteArray = zip(linkedMapOf<String, Any>(
        "[Content_Types].xml" to "<?xml version=\"1.0\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"></Types>",
        "ppt/presentation.xml" to "<?xml version=\"1.0\"?><p:presentation $PNS><p:sldSz cx=\"9144000\" cy=\"6858000\"/></p:presentation>",
    ) + slides.withIndex().associate { (i, s) -> "ppt/slides/slide${i + 1}.xml" to s } + extra)
}
