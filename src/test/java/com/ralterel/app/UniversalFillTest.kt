/*
 * Tests that filling a company's sample Word or Excel format from an AgnosticModel puts in the
 * model's title, labelled fields, sections and table rows, and removes the sample's own text. They
 * also check that the gates G1, G4 and G6 reject a build as their notes say, and that a revision
 * changes only the text it names. Fixtures are built in memory: zip packs named XML parts,
 * workbook wraps sheet rows in a one-sheet package, and sampleDocx lays out a method statement
 * from paragraphs made by p and rows made by row. Each test runs UniversalFill.freshOutcome, or
 * AgnosticFill.fillXlsx directly. It then reads the output back as texts with docText or as cells
 * by reference, and compares them. The tests share nothing but the fixed project and model.
 */
package com.ralterel.app

import com.ralterel.app.AgnosticFill.AgnosticModel
import com.ralterel.app.AgnosticFill.Section
import com.ralterel.app.AgnosticFill.Table
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The universal fill of an attached company format, its gates, and a revision of the result. */
class UniversalFillTest {

    private val project = Project(name = "Harbour Pier", programNumber = "HP-77")

    /**
     * Each pair is a part path and its XML text, encoded as UTF-8 by toByteArray; if a path
     * repeats, associate keeps only the last one.
     */
    private fun zip(vararg parts: Pair<String, String>) = OverflowMeasure.zipParts(parts.associate { it.first to it.second.toByteArray() })

    private val ns = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""

    /** A one-sheet workbook, "Register", with [sheetData] as its rows and any [more] parts. */
    private fun workbook(sheetData: String, vararg more: Pair<String, String>) = zip(
        "xl/workbook.xml" to "<workbook $ns xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets><sheet name=\"Register\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
        "xl/_rels/workbook.xml.rels" to "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Type=\"x\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
        "xl/worksheets/sheet1.xml" to "<worksheet $ns><sheetData>$sheetData</sheetData></worksheet>", *more)

    /** The filled sheet's cell texts by reference. */
    private fun cells(out: ByteArray, sst: List<String> = AgnosticFill.sharedStrings(OverflowMeasure.unzipParts(out))) =
        AgnosticFill.CELL_RE.findAll(OverflowMeasure.unzipParts(out).getValue("xl/worksheets/sheet1.xml").toString(Charsets.UTF_8))
            .associate { Regex("r=\"(\\w+)\"").find(it.value)!!.groupValues[1] to AgnosticFill.xlsxCellText(it.value, sst) }

    /**
     * Wraps the text in one run of a Word paragraph; a non-empty style adds a pStyle such as Title
     * or Heading1, and xml:space keeps leading and trailing spaces.
     */
    private fun p(text: String, style: String = "") =
        "<w:p>" + (if (style.isEmpty()) "" else "<w:pPr><w:pStyle w:val=\"$style\"/></w:pPr>") +
            "<w:r><w:t xml:space=\"preserve\">$text</w:t></w:r></w:p>"

    /**
     * One table row, with a cell of one paragraph for each argument, in argument order.
     */
    private fun row(vararg cells: String) = "<w:tr>" + cells.joinToString("") { "<w:tc>${p(it)}</w:tc>" } + "</w:tr>"

    /** A company method-statement format: title, a label line, a label cell, a heading with sample prose,
     *  a hazard table with one sample row, and a header that names the sample's project. */
    private fun sampleDocx(headerText: String = "Company HSE form") = zip(
        "[Content_Types].xml" to "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>",
        "word/document.xml" to "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>" +
            p("SAMPLE METHOD STATEMENT", "Title") + p("Project: Old Tower Block") +
            "<w:tbl><w:tblPr/>" + row("Prepared By:", "J. Sample") + "</w:tbl>" +
            p("Scope of Work", "Heading1") + p("Old scope text for the tower.") +
            "<w:tbl><w:tblPr/>" + row("No", "Hazard", "Control Measures") + row("1", "Old hazard", "Old control") + "</w:tbl>" +
            "<w:sectPr><w:pgSz w:w=\"11906\" w:h=\"16838\"/></w:sectPr></w:body></w:document>",
        "word/header1.xml" to "<w:hdr xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">${p(headerText)}</w:hdr>",
    )

    /**
     * Two fields, one section and one two-column table of two rows; the section's second line
     * starts with an asterisk, which the docx test expects to come out as a bullet.
     */
    private val model = AgnosticModel(
        title = "Method Statement for Roof Works",
        fields = mapOf("Project" to "Harbour Pier", "Prepared By" to "Rana Saleh"),
        sections = listOf(Section("Scope of work", "Install 450 mm purlins on the roof.\n* Check the harness daily")),
        tables = listOf(Table("Hazards", listOf("Hazard", "Control Measures"),
            listOf(listOf("Fall from height", "Full body harness"), listOf("Dropped objects", "Exclusion zone")))),
    )

    /**
     * The built document's texts as a list; the tests rely on its order to find neighbours with
     * dropWhile and take.
     */
    private fun docText(bytes: ByteArray) = ReviseFill.builtTexts(bytes, "docx")

    @Test fun docxFillPlacesRecordsAndPassesItsGate() {
        // The instruction's number 450 also appears in the model's section, so the number check
        // finds it in the output and the gate passes.
        val out = UniversalFill.freshOutcome(model, model.title, project, "2025-03-01", emptyList(),
            "method statement for roof works, 450 mm purlins", sampleDocx())
        assertTrue(out.gate.notes.joinToString(), out.gate.passed)
        // Records count table rows: the xlsx test, with one field and two rows, also reports
        // records 2/2.
        assertEquals(2, out.recordsComplete)
        assertEquals(2, out.recordsTotal)
        val text = docText(out.bytes)
        assertTrue(text.contains("Method Statement for Roof Works"))
        assertTrue(text.contains("Project: Harbour Pier"))
        // A label cell keeps its label; the value stands once, in the cell after it.
        assertEquals(listOf("Prepared By:", "Rana Saleh"), text.dropWhile { it != "Prepared By:" }.take(2))
        assertTrue(text.contains("Install 450 mm purlins on the roof."))
        assertTrue(text.contains("• Check the harness daily"))
        // Rows in the table's own order, numbered by its "No" column; the sample row is gone.
        assertEquals(listOf("1", "Fall from height", "Full body harness", "2", "Dropped objects", "Exclusion zone"),
            text.dropWhile { it != "Control Measures" }.drop(1).take(6))
        // Catches any sample text the fill left behind: the old title, the project name, the
        // scope, the hazard and the control.
        assertFalse(text.any { it.contains("Old") || it.contains("SAMPLE") })
    }

    @Test fun xlsxFillPlacesRecordsAndPassesItsGate() {
        // A cell that points into the shared-string table by index i.
        fun s(ref: String, i: Int) = "<c r=\"$ref\" t=\"s\"><v>$i</v></c>"
        // Row 1 holds the title, row 2 a Project: label with no value cell, row 4 the table header
        // and row 5 one numbered sample row; row 3 is absent.
        val sample = workbook(
            "<row r=\"1\">${s("A1", 0)}</row><row r=\"2\">${s("A2", 1)}</row>" +
                "<row r=\"4\">${s("A4", 2)}${s("B4", 3)}${s("C4", 4)}</row>" +
                "<row r=\"5\"><c r=\"A5\"><v>1</v></c>${s("B5", 5)}${s("C5", 6)}</row>",
            "[Content_Types].xml" to "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>",
            "xl/sharedStrings.xml" to "<sst $ns count=\"7\" uniqueCount=\"7\">" +
                listOf("OBSERVATION REGISTER", "Project:", "No", "Observation", "Action", "Old observation", "Old action")
                    .joinToString("") { "<si><t>$it</t></si>" } + "</sst>",
        )
        // The table has no name and only two columns, so the No column must be filled by
        // numbering, not from the model.
        val m = AgnosticModel("Weekly Observation Register", mapOf("Project" to "Harbour Pier"), emptyList(),
            listOf(Table("", listOf("Observation", "Action"), listOf(listOf("Open trench", "Barricade it"), listOf("No guard rail", "Install rail")))))
        val out = UniversalFill.freshOutcome(m, m.title, project, "2025-03-01", emptyList(), "observation register", sample)
        assertTrue(out.gate.notes.joinToString(), out.gate.passed)
        assertEquals("records 2/2", out.gate.recordsLine)
        val sst = AgnosticFill.sharedStrings(OverflowMeasure.unzipParts(out.bytes))
        val cells = cells(out.bytes, sst)
        assertEquals("Weekly Observation Register", cells["A1"])
        // The value goes in B2, the cell right of the label, which the sample did not have.
        assertEquals("Harbour Pier", cells["B2"])
        // Row 5 is overwritten and row 6 added; column A numbers them 1 and 2.
        assertEquals(listOf("1", "Open trench", "Barricade it", "2", "No guard rail", "Install rail"),
            listOf("A5", "B5", "C5", "A6", "B6", "C6").map { cells[it] })
        // The sample's own strings are no longer in the workbook at all.
        assertFalse(sst.any { it.startsWith("Old") })
    }

    @Test fun xlsxRecordsMoveTheTotalRowDown() {
        // Inline-string cells, so this sample needs no shared-string part.
        fun s(ref: String, t: String) = "<c r=\"$ref\" t=\"inlineStr\"><is><t>$t</t></is></c>"
        // Header in row 4, one sample row in row 5, and a Total row in row 6 under the table.
        val sample = workbook("<row r=\"4\">${s("A4", "Observation")}${s("B4", "Action")}</row>" +
            "<row r=\"5\">${s("A5", "Old observation")}${s("B5", "Old action")}</row><row r=\"6\">${s("A6", "Total")}<c r=\"B6\"><v>1</v></c></row>")
        // Calls the xlsx fill directly with a model that holds only a table, so neither
        // freshOutcome nor its gates run.
        val out = AgnosticFill.fillXlsx(sample, AgnosticModel(tables = listOf(Table("", listOf("Observation", "Action"),
            listOf(listOf("Open trench", "Barricade it"), listOf("No guard rail", "Install rail"))))))
        // The two records take rows 5 and 6, so Total and its value move from row 6 to row 7.
        assertEquals(listOf("Open trench", "No guard rail", "Install rail", "Total", "1"), listOf("A5", "A6", "B6", "A7", "B7").map { cells(out.bytes)[it] })
    }

    @Test fun gatesFailWhereTheirRulesSay() {
        // G4: a number the instruction gives is not in the document — no file is delivered.
        val g4 = UniversalFill.freshOutcome(model, model.title, project, "2025-03-01", emptyList(),
            "method statement for roof works, 450 mm purlins, 1250 kg load", sampleDocx())
        // 1250 comes only from the instruction; neither the model nor the sample holds it, so the
        // number check has nothing to match.
        assertFalse(g4.gate.passed)
        // A failed gate delivers an empty byte array instead of the built file.
        assertEquals(0, g4.bytes.size)
        assertTrue(g4.gate.notes.contains("[G4] number 1250 from the instruction is missing from the document"))
        // G6: the sample's project name, replaced under its label, is still in the header.
        val g6 = UniversalFill.freshOutcome(model, model.title, project, "2025-03-01", emptyList(),
            "method statement for roof works, 450 mm purlins", sampleDocx(headerText = "Old Tower Block — site form"))
        assertFalse(g6.gate.passed)
        // The note gives the leftover text and, after it, the part where it was found, here
        // header1.
        assertTrue(g6.gate.notes.joinToString(), g6.gate.notes.any { it.startsWith("[G6]") && it.contains("Old Tower Block [header1:") })
        // Precedence: an unreadable file is reported as that alone.
        val g1 = UniversalFill.applyGatePrecedence(UniversalFill.sharedFormatGateIssues(UniversalFill.SharedGateInput(
            "docx", "not a zip".toByteArray(), ByteArray(0), "450 mm", 0, 3, true, true, 0, "T", "", false)))
        assertEquals(listOf("G1"), g1.map { it.gate })
    }

    @Test fun revisionChangesOnlyTheNamedText() {
        val sample = sampleDocx()
        val built = UniversalFill.freshOutcome(model, model.title, project, "2025-03-01", emptyList(),
            "method statement for roof works, 450 mm purlins", sample).bytes
        // built is the result of the fresh fill and sample is the untouched format, so the
        // revision has both the output and its source.
        val session = ReviseFill.ReviseSession("method statement for roof works, 450 mm purlins", built, "docx",
            "format.docx", sample, model.title)
        // With ai set to null, the change-X-to-Y request must be carried out without an AI call,
        // which aiCalls confirms below.
        val result = ReviseFill.runRevise(session, "change Exclusion zone to Barricaded drop zone", ai = null)
        assertTrue(result.notes.joinToString(), result.outcome.gate.passed)
        assertEquals(0, result.aiCalls)
        val before = docText(built)
        val after = docText(result.outcome.bytes)
        // Each text equals its earlier form with only that phrase swapped, so no text moved or
        // changed otherwise.
        assertEquals(before.map { it.replace("Exclusion zone", "Barricaded drop zone") }, after)
        // Exactly one text differs: the cell that held Exclusion zone.
        assertEquals(1, before.indices.count { before[it] != after[it] })
    }
}
