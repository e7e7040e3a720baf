/*
 * Robolectric tests that fill bundled house formats through HouseFiller and look inside the zip
 * package it returns. Each test builds a HouseDoc, a map of header values and a HousePhotoInput,
 * then calls HouseFiller.fill. The result is unzipped, and every XML and relationship part is
 * parsed so that a malformed part fails the test. The tests then search the extracted text, the
 * media entries and the slide list. The last test calls the spacer-collapse helper on a single
 * shape string.
 */
package com.ralterel.app

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import javax.xml.parsers.DocumentBuilderFactory

/** House formats filled from their bundled templates, as the report studio fills them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HouseFillerTest {

    /**
     * A getter, so each use reads Robolectric's current application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** All XML parts parse; returns them by name. */
    private fun parts(bytes: ByteArray): Map<String, String> {
        // One parser serves every part, and parse throws on XML that is not well formed, so a
        // broken part fails the test before any text assertion runs.
        val db = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        // Only .xml and .rels entries are kept, which skips binary media, and each is decoded with
        // the platform default charset.
        return TemplateReport.unzip(bytes).filterKeys { it.endsWith(".xml") || it.endsWith(".rels") }
            .mapValues { (_, v) -> String(v).also { db.parse(v.inputStream()) } }
    }

    @Test fun incidentNotificationFillsLabelsOptionsAndPhotos() {
        // The `!!` stops the test at once if no format is registered under this id.
        val f = HouseFormats.byId("FRM0010")!!
        val doc = HouseDoc(fields = mapOf("description" to "Worker slipped on wet floor", "incidentType" to "NEAR_MISS"),
            lists = mapOf("agencies" to listOf("NA")))
        val jpeg = HouseFill1Px.jpeg()
        // Header values such as the location and date go in a map of their own, apart from the
        // doc's fields and lists.
        val out = HouseFiller.fill(ctx, f, doc, mapOf("location" to "Block B", "incidentDate" to "6 May 2026"), null,
            HousePhotoInput(evidence = listOf(jpeg)))
        // cellText pulls the readable text out of the main Word part, so the assertions can ignore
        // run and cell markup.
        val xml = DocxReport.cellText(parts(out).getValue("word/document.xml"))
        assertTrue(xml.contains("Block B") && xml.contains("6 May 2026") && xml.contains("Worker slipped on wet floor"))
        // The chosen value of each option group gets a checked ballot box and the other values get
        // empty ones. NEAR_MISS shows as "NEAR MISS", so the underscore becomes a space in the
        // label.
        assertTrue(xml.contains("\u2612 NEAR MISS") && xml.contains("\u2610 INJURY") && xml.contains("\u2612 NA") && xml.contains("\u2610 NATIONAL SECURITY"))
        // The evidence photo must end up as an entry under word/media/.
        assertTrue(TemplateReport.unzip(out).keys.any { it.startsWith("word/media/") })
    }

    @Test fun housekeepingDeckGivesAreasTheirSections() {
        val f = HouseFormats.byId("HOUSEKEEPING")!!
        val doc = HouseDoc(rows = listOf(listOf("Area 9100", "2", "3"), listOf("SPA 9200", "0", "1")))
        // Each photo gets a distinct trailing byte, so no two photo byte arrays are equal.
        val photo = { i: Int -> HouseFill1Px.jpeg() + byteArrayOf(i.toByte()) }
        val out = HouseFiller.fill(ctx, f, doc, mapOf("projectLabel" to "Tower A", "inspectionDate" to "2026-05-06"), null,
            HousePhotoInput(housekeepingRoute = List(2) { photo(it) }, housekeepingHk = List(4) { photo(10 + it) }))
        val p = parts(out)
        // The regex must match the whole name, so layouts and slides/_rels entries are excluded
        // and only real slide parts are counted.
        val slides = p.keys.filter { Regex("ppt/slides/slide\\d+\\.xml").matches(it) }.map { p.getValue(it) }
        // Overview (6), one route page, the divider, and one page for each housekeeping area.
        assertEquals(10, slides.size)
        val text = slides.joinToString("\n") { HouseFill.PptxForm.shapeText(it) }
        assertTrue(text.contains("Area 9100") && text.contains("SPA 9200") && text.contains("Tower A"))
        // The first housekeeping section holds one photo: the area's other two are left out.
        assertTrue(text.contains("Photos 1\u20132 of 2") && text.contains("9100: 1 of 3 photos") && text.contains("06 May 2026"))
        // Strings that none of the inputs supply must not appear on any slide.
        assertFalse(text.contains("08 October 2026") || text.contains("Area 4703"))
        // The presentation part carries a name that joins "Route" and the first area with an en
        // dash.
        assertTrue(p.getValue("ppt/presentation.xml").contains("name=\"Route \u2013 Area 9100\""))
        // The sldId count must match the slide parts, so every added slide is also listed in the
        // presentation.
        assertEquals(10, Regex("<p:sldId ").findAll(p.getValue("ppt/presentation.xml")).count())
    }

    @Test fun spacerCollapseKeepsAVoidEndParaRPrWellFormed() {
        // With size 0 the end-paragraph properties get sz="100", and the element stays
        // self-closing, so the shape remains valid XML.
        assertEquals("<p:sp><a:p><a:endParaRPr lang=\"en-US\" sz=\"100\"/></a:p></p:sp>",
            HouseFill.PptxForm.collapseSpacerParagraph("<p:sp><a:p><a:endParaRPr lang=\"en-US\"/></a:p></p:sp>", 0))
    }
}
