/*
 * Builds a small Word package in memory, with a cover table and a three-column checklist table. It
 * then checks that DocxReport finds both tables and matches observations to checklist items.
 * Finally it checks the built package's cover values, item rows, bold runs, overflow section and
 * embedded photo parts, and that its XML parses.
 */
package com.ralterel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

/** The Word book fill: the checklist is found, observations land in their item rows. */
class DocxReportTest {

    /**
     * One table row; each cell holds one paragraph from DeckRenderers.para, joined with no
     * separator.
     */
    private fun row(vararg cells: String) = "<w:tr>" + cells.joinToString("") { "<w:tc>${DeckRenderers.para(it)}</w:tc>" } + "</w:tr>"

    /**
     * The first table is the cover, and the second is the checklist under a No./Item/Comments
     * header; the empty list adds no media.
     */
    private val book = DeckRenderers.docxPackage(
        "<w:tbl>" + row("Project Name", "Sample Project") + row("Date", "01/01/2020") + "</w:tbl>" +
            "<w:tbl>" + row("No.", "Item", "Comments") +
            row("1", "Fall protection harness worn at height", "sample comment") +
            row("2", "Fire extinguishers inspected", "") + "</w:tbl>", emptyList())

    /**
     * Fixed image bytes decoded once from Base64; they are returned as the photo of one
     * observation only.
     */
    private val jpeg = Base64.getDecoder().decode("/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAMCAgICAgMCAgIDAwMDBAYEBAQEBAgGBgUGCQgKCgkICQkKDA8MCgsOCwkJDRENDg8QEBEQCgwSExIQEw8QEBD/yQALCAABAAEBAREA/8wABgAQEAX/2gAIAQEAAD8A0s8g/9k=")

    @Test fun bookPlacesObservationsInTheirRows() {
        val a = DocxReport.analyse(book)
        assertTrue(a.hasChecklist && a.hasCover)
        assertEquals(listOf("Fall protection harness worn at height", "Fire extinguishers inspected"), a.items)

        val fall = Observation(projectId = "p", element = "Fall Protection", observationText = "Worker **without** harness")
        val boat = Observation(projectId = "p", element = "Marine Operations", observationText = "Boat moored badly")
        // The element "Fall Protection" finds the fall-protection item, while the marine
        // observation matches no item and is left over.
        assertEquals(listOf(boat), DocxReport.unmatched(book, listOf(fall, boat)))

        // The photo callback gives bytes only for the fall observation's non-closeout photo, so
        // exactly one image should be embedded.
        val out = DocxReport.build(book, Project(name = "Tower A"), listOf(fall, boat), "2026-05-06") { o, closeout ->
            if (o === fall && !closeout) jpeg else null
        }
        assertTrue(out.checklistFound)
        assertEquals(listOf(boat), out.overflow)
        val parts = TemplateReport.unzip(out.bytes)
        val xml = String(parts.getValue("word/document.xml"))
        // The non-greedy match with DOT_MATCHES_ALL takes each row whole; rows 0 and 1 are the
        // cover, row 2 the header and row 3 the first item.
        val rows = Regex("<w:tr>.*?</w:tr>", RegexOption.DOT_MATCHES_ALL).findAll(xml).map { DocxReport.cellText(it.value) }.toList()
        assertTrue(rows[3].contains("Fall protection") && rows[3].contains("without") && rows[3].contains("harness"))
        // The **without** markers in the text come out as a bold run, and the template's sample
        // comment is replaced.
        assertTrue(xml.contains("<w:b/>"))
        assertFalse(xml.contains("sample comment"))
        assertTrue(rows[0].contains("Tower A") && rows[1].contains("2026-05-06"))
        // Unmatched observations go under an "Other Observations" heading after the last table.
        assertTrue(xml.indexOf("Other Observations") > xml.lastIndexOf("</w:tbl>") && xml.contains("Boat moored badly"))
        // The photo is present as a media part, referenced by an rImg relationship id.
        assertTrue(parts.keys.any { it.startsWith("word/media/") } && xml.contains("r:embed=\"rImg"))
        assertTrue(String(parts.getValue("word/_rels/document.xml.rels")).contains("rImg"))
        // The result is well-formed XML.
        javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream())
    }
}
