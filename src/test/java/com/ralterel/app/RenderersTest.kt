/*
 * Checks the document writers end to end: each writer's bytes are unzipped, every XML and
 * relationships part is parsed, and the parsed text must hold the titles, section bodies and
 * register rows that went in. Parsing is itself the well-formedness check, since the DOM parser
 * throws on the first broken part. The sniffing asserts show that the kind of file is read from
 * its bytes and not from its name.
 */
package com.ralterel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import javax.xml.parsers.DocumentBuilderFactory

/** The from-scratch writers: each output unzips to well-formed parts holding the given content. */
class RenderersTest {

    /**
     * The second section holds an ampersand and angle brackets, so its text only comes back intact
     * if every writer escapes it for XML.
     */
    private val content = DeckContent("Site Walk", "6 May 2026 · Tower A",
        listOf(DeckSection("Findings", "Blocked exit\n• Ladder unsecured"), DeckSection("Actions", "Clear & secure <now>")),
        emptyList())

    /** All XML parts parse; returns their joined text. */
    private fun text(bytes: ByteArray): String {
        val parts = TemplateReport.unzip(bytes)
        val db = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        // Only .xml and .rels entries are parsed and joined; other entries, such as media, are
        // left out.
        return parts.filterKeys { it.endsWith(".xml") || it.endsWith(".rels") }.values.joinToString("\n") {
            db.parse(it.inputStream()).documentElement.textContent
        }
    }

    @Test fun deckRenderersHoldTheSections() {
        for (bytes in listOf(DeckRenderers.docx(content), DeckRenderers.xlsx(content), DeckPptx.render(content))) {
            val t = text(bytes)
            for (s in listOf("Site Walk", "Findings", "Blocked exit", "• Ladder unsecured", "Clear & secure <now>")) {
                assertTrue(s, t.contains(s))
            }
        }
        // The bytes decide, not the name: a .bin name still reads as docx, and a .docx name
        // holding a workbook reads as xlsx.
        assertEquals("docx", FormatSniff.kindOf("a.bin", DeckRenderers.docx(content)))
        assertEquals("xlsx", FormatSniff.kindOf("a.docx", DeckRenderers.xlsx(content)))
        // Bytes that are not a zip package give null even under a .docx name.
        assertNull(FormatSniff.kindOf("a.docx", "plain".toByteArray()))
    }

    @Test fun registerRendersGroupsAndRows() {
        val o = Observation(projectId = "p", itemNo = 7, element = "Housekeeping", observationText = "Debris on stairs",
            correctiveAction = "Cleared")
        val groups = listOf("Housekeeping" to listOf(o))
        for (bytes in listOf(RegisterRender.xlsx("Register", "2026-05-06", groups),
                RegisterRender.docx("Register", "2026-05-06", groups),
                DeckPptx.render(RegisterRender.contentOf("Register", "2026-05-06", groups)))) {
            val t = text(bytes)
            // The item number is checked as the bare text "7", so each output must write it out as
            // text.
            assertTrue(t.contains("Housekeeping") && t.contains("Debris on stairs") && t.contains("Cleared") && t.contains("7"))
        }
    }
}
