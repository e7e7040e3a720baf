/*
 * Turns a long text into JPEG page images, then packs those images into Word and PowerPoint files.
 * The packed files are checked by unzipping them and counting their media, drawings and slides.
 */
package com.ralterel.app

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A PDF's text saved as page images, and page images stacked into Word and PowerPoint. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PdfTextDocTest {

    @Test fun textBecomesJpegPagesAndPagesBecomeDocuments() {
        // 120 lines are enough to spill onto at least two pages.
        val long = (1..120).joinToString("\n") { "Line $it of the recognised text" }
        val pages = PdfTextDoc.fromText("scan", "scan text", long, "jpg", "2026-05-06")
        assertTrue(pages.size >= 2)
        // The name is the second argument in lowercase with its space as a dash, then the page
        // number and the asked-for extension.
        assertEquals("scan-text-p1.jpg", pages[0].first)
        // Every page must begin with FF D8, the JPEG start-of-image marker.
        assertTrue(pages.all { it.second[0] == 0xFF.toByte() && it.second[1] == 0xD8.toByte() })

        val images = pages.map { PdfTextDoc.PageImage(it.second, 1240, 1754) }
        val docx = TemplateReport.unzip(PdfTextDoc.pageImagesDocx(images))
        // Each page gives exactly one media file and one drawing in the document body.
        assertEquals(pages.size, docx.keys.count { it.startsWith("word/media/") })
        assertEquals(pages.size, Regex("<w:drawing>").findAll(String(docx.getValue("word/document.xml"))).count())
        val pptx = TemplateReport.unzip(PdfTextDoc.pageImagesPptx("scan", images))
        assertEquals(pages.size, pptx.keys.count { Regex("ppt/slides/slide\\d+\\.xml").matches(it) })
        // Asked for docx, fromText returns a single entry whose bytes sniff as a Word file.
        assertEquals("docx", FormatSniff.kindOf("x", PdfTextDoc.fromText("scan", "t", "a", "docx", "d").single().second))
    }
}
