/*
 * Tests that the template fillers rewrite small Office packages built in memory with the
 * DocFixtures helpers. Each test assembles a template from paragraph, table and zip helpers and
 * runs one filler. It then reads a part back by its path and compares the text nodes in document
 * order, so text that is missing or in the wrong place fails the same assertion. Some fillers
 * return a result with a placed count or a tablePlaced flag, and others return bytes. Several
 * return null when the template lacks their landmark headings or tables, which the assertNull
 * checks cover.
 */
package com.ralterel.app

import com.ralterel.app.DocFixtures.docx
import com.ralterel.app.DocFixtures.p
import com.ralterel.app.DocFixtures.part
import com.ralterel.app.DocFixtures.tbl
import com.ralterel.app.DocFixtures.texts
import com.ralterel.app.DocFixtures.zip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The docx and xlsx template fillers, each on a small package built here with its markers. */
class DocFillTest {

    /**
     * Paragraph properties that give a paragraph the Heading1 style. Passing them as p's second
     * argument makes ProcedureFill treat that paragraph as a section heading.
     */
    private val heading1 = "<w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr>"
    /**
     * The !! turns a null from a filler into a NullPointerException, so that case fails before any
     * text comparison.
     */
    private fun doc(bytes: ByteArray?) = texts(part(bytes!!, "word/document.xml"))

    /**
     * The template's single data row is replaced by one row per model step, numbered from 1 in the
     * No. column. Model columns are matched to template headers by meaning: Step goes to Job Step,
     * Hazard to Hazards and Control to Controls. The paragraph "Project: Old Site" keeps its label
     * and takes the field value, and that one replaced field gives placed = 1.
     */
    @Test fun jsaDocxTakesFieldsAndTheModelsStepsIntoTheTemplateTable() {
        val tpl = docx(p("Project: Old Site") + tbl(
            listOf("No.", "Job Step", "Hazards", "Risk", "Controls", "PPE"),
            listOf("1", "old step", "old hazard", "old risk", "old control", "old ppe"),
        ))
        val steps = GenTable(listOf("Step", "Hazard", "Risk", "Control", "PPE"), listOf(
            listOf("Erect scaffold", "Fall", "High", "Harness", "Helmet"),
            listOf("Dismantle", "Falling objects", "Medium", "Exclusion zone", "Gloves"),
        ))
        val r = JsaFill.fillDocx(tpl, listOf("Project" to "Tower A"), steps)
        assertTrue(r.tablePlaced)
        assertEquals(1, r.placed)
        assertEquals(listOf("Project: Tower A", "No.", "Job Step", "Hazards", "Risk", "Controls", "PPE",
            "1", "Erect scaffold", "Fall", "High", "Harness", "Helmet",
            "2", "Dismantle", "Falling objects", "Medium", "Exclusion zone", "Gloves"), doc(r.bytes))
        // A template without a recognisable JSA header keeps its fields but reports no table.
        assertFalse(JsaFill.fillDocx(docx(p("Project: x")), listOf("Project" to "Tower A"), steps).tablePlaced)
    }

    @Test fun jsaDocxEscapesTheModelsText() {
        val tpl = docx(tbl(listOf("No.", "Job Step", "Hazards", "Controls"), listOf("1", "old step", "old hazard", "old control")))
        // The template has four columns and the model has three, so No. is filled by the filler
        // and not taken from the model.
        val r = JsaFill.fillDocx(tpl, emptyList(), GenTable(listOf("Step", "Hazard", "Control"), listOf(listOf("Cut & grind", "Sparks < 1 m", "Screens"))))
        val x = part(r.bytes, "word/document.xml")
        // The & and < in the model text must reach document.xml as entities, or the part would not
        // be well-formed XML.
        assertTrue(x.contains("Cut &amp; grind") && x.contains("Sparks &lt; 1 m"))
    }

    @Test fun jsaXlsxRewritesTheTaskRowsUnderTheHeader() {
        // Builds an inline-string cell. $t is inserted without escaping, so only plain words are
        // passed to it.
        fun c(ref: String, t: String) = "<c r=\"$ref\" t=\"inlineStr\"><is><t>$t</t></is></c>"
        // Row 2 is the header and row 3 is the single template task row. Two tasks overwrite row 3
        // and add row 4, so the last cell becomes D4 and the dimension grows from A1:D3 to A1:D4.
        val sheet = "<worksheet><dimension ref=\"A1:D3\"/><sheetData>" +
            "<row r=\"1\">${c("A1", "Project")}${c("B1", "old")}</row>" +
            "<row r=\"2\">${c("A2", "No.")}${c("B2", "Job Step")}${c("C2", "Hazards")}${c("D2", "Controls")}</row>" +
            "<row r=\"3\">${c("A3", "1")}${c("B3", "old step")}${c("C3", "old hazard")}${c("D3", "old control")}</row>" +
            "</sheetData></worksheet>"
        val tpl = zip(mapOf("[Content_Types].xml" to "<Types/>", "xl/worksheets/sheet1.xml" to sheet))
        // The Project label in A1 takes its value in the next cell, B1, replacing "old".
        val r = JsaFill.fillXlsx(tpl, listOf("Project" to "Tower A"),
            GenTable(listOf("Step", "Hazard", "Control"), listOf(listOf("Lift", "Swing load", "Tag lines"), listOf("Land", "Pinch", "Gloves"))))
        assertTrue(r.tablePlaced)
        val x = part(r.bytes, "xl/worksheets/sheet1.xml")
        assertEquals(listOf("Project", "Tower A", "No.", "Job Step", "Hazards", "Controls",
            "1", "Lift", "Swing load", "Tag lines", "2", "Land", "Pinch", "Gloves"), texts(x))
        assertTrue(x.contains("<c r=\"D4\"") && x.contains("<dimension ref=\"A1:D4\"/>"))
    }

    @Test fun xlsxLabelWhoseBlankValueCellIsNotWrittenFillsTheCellBesideIt() {
        // Row 1 has no B1 cell, so the value for Project has to be created as a new cell between
        // A1 and C1.
        val sheet = "<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"inlineStr\"><is><t>Project</t></is></c>" +
            "<c r=\"C1\" t=\"inlineStr\"><is><t>Date</t></is></c></row></sheetData></worksheet>"
        val r = AttachFill.fillXlsx(zip(mapOf("xl/worksheets/sheet1.xml" to sheet)), listOf("Project" to "Tower A"))
        val x = part(r.bytes, "xl/worksheets/sheet1.xml")
        assertEquals(listOf("Project", "Tower A", "Date"), texts(x))
        // The new cell carries r="B1" and the inline-string type, matching the cells the template
        // already uses.
        assertTrue(x.contains("<c r=\"B1\" t=\"inlineStr\">"))
        // A label that ends its row gets the cell beside it as well.
        val last = AttachFill.fillXlsx(zip(mapOf("xl/worksheets/sheet1.xml" to sheet)), listOf("Date" to "2025-08-01"))
        assertEquals(listOf("Project", "Date", "2025-08-01"), texts(part(last.bytes, "xl/worksheets/sheet1.xml")))
    }

    @Test fun procedureFillsFieldsAndTheSectionsUnderTheirHeadings() {
        // The old purpose paragraph has a run size of 22. The check below shows that the
        // replacement text keeps that size, with w:b added before it for the bold span.
        val tpl = docx(p("Lifting Procedure") + tbl(listOf("Document No.", "XX-000")) + p("Client: {{Client}}") +
            p("Purpose", heading1) + p("old purpose", rPr = "<w:rPr><w:sz w:val=\"22\"/></w:rPr>") + p("Scope", heading1) + p("old scope"))
        val input = ProcedureFill.ProcInput("Lifting", "lifting", listOf(
            GenSection("Purpose", listOf("To control **lifting** work.")),
            GenSection("Scope", listOf("All lifts on site.")),
        ), "PRC-7", "2025-08-01", "Acme", "Jo")
        // Headings are renumbered as "1." and "2.", the {{Client}} placeholder takes the Client
        // field, and the table cell after "Document No." takes its value. "**lifting**" splits
        // into three runs.
        val t = doc(ProcedureFill.fill(tpl, input, listOf("Document No." to "PRC-7", "Client" to "Acme")))
        assertEquals(listOf("Lifting Procedure", "Document No.", "PRC-7", "Client: Acme", "1. Purpose", "To control ", "lifting", " work.",
            "2. Scope", "All lifts on site."), t)
        // The section text is still written with an empty field list.
        val x = part(ProcedureFill.fill(tpl, input, emptyList())!!, "word/document.xml")
        assertTrue(x.contains("<w:rPr><w:b/><w:sz w:val=\"22\"/></w:rPr><w:t xml:space=\"preserve\">lifting</w:t>"))
        // A template with no heading that matches a section gives null.
        assertNull(ProcedureFill.fill(docx(p("no headings")), input, emptyList()))
    }

    @Test fun planPutsDateCompanyTitleAndSignatures() {
        val tpl = docx(tbl(listOf("Client Name: X"), listOf("Health &amp; Safety Plan"),
            listOf("Rev", "Date", "Status", "Revision Details", "Reviewer"), listOf("0", "old date", "Draft", "First", "Old Co")) +
            tbl(listOf("Prepared by", "Reviewed by", "Approved by"), listOf("Name", "old", "", ""), listOf("Date", "a", "b", "c")),
            mapOf("docProps/core.xml" to "<cp:coreProperties><dc:title>old</dc:title><dc:subject></dc:subject></cp:coreProperties>"))
        val photo = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10,
            0, 0, 0, 13, 'I'.code.toByte(), 'H'.code.toByte(), 'D'.code.toByte(), 'R'.code.toByte(), 0, 0, 0, 40, 0, 0, 0, 20)
        // Positionally, the plan title replaces the "Health &amp; Safety Plan" row and the date
        // fills the Date column of the revision row. The company goes under Reviewer and the name
        // goes only under Prepared by, while every Date column of the signature table takes the
        // date.
        val r = PlanFill.fill(tpl, PlanFill.PlanInput("Tower HSE Plan", "HSE-01", "2025-08-01", "Acme", "Jo"), listOf(photo))!!
        assertEquals(5, r.placed)
        assertEquals(listOf("Client Name: X", "Tower HSE Plan", "Rev", "Date", "Status", "Revision Details", "Reviewer",
            "0", "2025-08-01", "Draft", "First", "Acme", "Prepared by", "Reviewed by", "Approved by",
            "Name", "Jo", "Date", "2025-08-01", "2025-08-01", "2025-08-01"), doc(r.bytes))
        // The photo goes after the body, 6 inches wide at its own 2:1 aspect.
        assertTrue(part(r.bytes, "word/document.xml").contains("<wp:extent cx=\"5486400\" cy=\"2743200\"/>"))
        // The template has no relationships part, so the image gets the first id, rId1, and is
        // stored as media/attach1.png.
        assertTrue(part(r.bytes, "word/_rels/document.xml.rels").contains("Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Target=\"media/attach1.png\""))
        // A png Default entry is added to the content types so the new media part has a declared
        // type.
        assertTrue(part(r.bytes, "[Content_Types].xml").contains("<Default Extension=\"png\" ContentType=\"image/png\"/>"))
        // The core properties take the plan title and the document number given as PlanInput's
        // second argument.
        assertTrue(part(r.bytes, "docProps/core.xml").contains("<dc:title>Tower HSE Plan</dc:title><dc:subject>HSE-01</dc:subject>"))
        // With no recognisable plan table the result is null. Here the photo list is omitted and
        // its default is used.
        assertNull(PlanFill.fill(docx(tbl(listOf("Something else"))), PlanFill.PlanInput("t", "", "", "", "")))
    }

    @Test fun drillRecordFillsInfoSectionsSequenceAndSignature() {
        // The cell "Wind: 5 kn" keeps its label and takes the wind value, the sixth RecordInput
        // argument.
        val tpl = docx(tbl(listOf("General Information"), listOf("Destination", "old"), listOf("Wind: 5 kn")) +
            tbl(listOf("Drill Scenario"), listOf("old scenario"), listOf("Drill Preparation"), listOf("old prep"),
                listOf("Drill Sequence"), listOf("Start Time", "Duration", "Event / Action", "Comment"), listOf("x", "x", "x", "x")) +
            tbl(listOf("Prepared by:", "", "")))
        // The second row gives only a time and an activity, and no duration text shows up for it
        // in the output.
        val seq = listOf(DrillScenarioFill.TimelineRow("08:00", "2 min", "Alarm raised"), DrillScenarioFill.TimelineRow("08:02", activity = "Muster"))
        val input = DrillRecordFill.RecordInput("Yard 3", "", "", "", "", "12 kn", "", "", "", "", "",
            listOf("Fire in store"), listOf("Brief wardens"), seq, emptyList(), emptyList(), emptyList(), "", "Jo", "HSE Officer", "", "", "")
        val t = doc(DrillRecordFill.fill(tpl, input, emptyList())!!.bytes)
        assertEquals(listOf("General Information", "Destination", "Yard 3", "Wind: 12 kn", "Drill Scenario", "Fire in store",
            "Drill Preparation", "Brief wardens", "Drill Sequence", "Start Time", "Duration", "Event / Action", "Comment",
            "08:00", "2 min", "Alarm raised", "08:02", "Muster", "Prepared by: Jo", "HSE Officer"), t)
        // A template with only a paragraph and none of the expected tables gives null.
        assertNull(DrillRecordFill.fill(docx(p("General Information")), input, emptyList()))
    }

    @Test fun fillersWriteIntoValueCellsWithoutRuns() {
        // The replace swaps both "old" value paragraphs for a paragraph with no run. The filler
        // must then build its own runs instead of reusing template formatting.
        val tpl = docx(tbl(listOf("General Information"), listOf("Destination", "old"), listOf("Contractor", "old")).replace(p("old"), "<w:p><w:pPr/></w:p>") +
            tbl(listOf("Drill Scenario"), listOf("Drill Preparation"), listOf("Drill Sequence")) + tbl(listOf("Prepared by:")))
        val input = DrillRecordFill.RecordInput("Yard 3", "", "**Acme** Ltd", "", "", "", "", "", "", "", "",
            emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), "", "", "", "", "", "")
        val xml = part(DrillRecordFill.fill(tpl, input, emptyList())!!.bytes, "word/document.xml")
        assertEquals(listOf("General Information", "Destination", "Yard 3", "Contractor", "Acme", " Ltd"), texts(xml).take(6))
        // The bold span of a value written into a run-less cell is bold.
        assertTrue(xml.contains("<w:r><w:rPr><w:b/></w:rPr><w:t xml:space=\"preserve\">Acme</w:t></w:r>"))

        // Both data cells of the Hazard/Risk table become empty paragraphs, and the Hazards
        // section's items fill them in order.
        val procedure = docx(p("Hazards", heading1) + tbl(listOf("Hazard", "Risk"), listOf("x", "x")).replace(p("x"), "<w:p></w:p>"))
        val proc = ProcedureFill.ProcInput("Lifting", "lifting", listOf(GenSection("Hazards", listOf("Falling load", "High"))), "", "", "", "")
        assertEquals(listOf("Falling load", "High"), doc(ProcedureFill.fill(procedure, proc, emptyList())).takeLast(2))

        // The scenario template carries only the landmarks that DrillScenarioFill looks for, since
        // a bare "Plan Scenario" returns null in the next test. All empty paragraphs in the
        // signature table lose their runs.
        val scenario = docx(p("Plan Scenario") + p("Time Sequence") + tbl(listOf("Date &amp; Time", "Venue: x")) + tbl(listOf("Time", "Activity")) +
            tbl(listOf("", "Prepared by", "Reviewed and updated by"), listOf("Name", "", "")).replace(p(""), "<w:p></w:p>"))
        val drill = DrillScenarioFill.DrillInput("", "", "", "", "", "", "", emptyList(), emptyList(), "Jo", "", "", "", "", "", "")
        assertEquals(listOf("Name", "Jo"), doc(DrillScenarioFill.fill(scenario, drill)).takeLast(2))
    }

    @Test fun drillScenarioFillsCoverScenarioTimelineAndSignatures() {
        // The title gets the drill type prefixed with an en dash. "Date &amp; Time  old" keeps its
        // label and double space and replaces the rest.
        val tpl = docx(p("Scenario: Evacuation") + tbl(listOf("Date &amp; Time  old", "Venue: Old Yard"), listOf("Project: Old", "Contractor: OldCo")) +
            p("This Drill Plan sets out the drill.") + p("Plan Scenario") + p("old scenario line") + p("Time Sequence") +
            tbl(listOf("Time", "Activity"), listOf("x", "x")) +
            tbl(listOf("", "Prepared by", "Reviewed and updated by", "Approved by"), listOf("Name", "", "", ""), listOf("Date", "", "", "")))
        // A timeline row with a duration is written as "09:30 (1 min)", and a comment is appended
        // to the activity after an em dash. Only one value appears in the Date row of the
        // signature table.
        val input = DrillScenarioFill.DrillInput("Friday 9:30 AM", "Yard 3", "", "Tower A", "Acme", "Fire Drill", "5 min",
            listOf("Smoke in store", "Alarm raised"), listOf(DrillScenarioFill.TimelineRow("09:30", "1 min", "Alarm"), DrillScenarioFill.TimelineRow("09:31", activity = "Muster", comment = "all staff")),
            "Jo", "HSE", "Sam", "PM", "Lee", "Director", "01/08/2025")
        val t = doc(DrillScenarioFill.fill(tpl, input))
        assertEquals(listOf("Fire Drill – Scenario: Evacuation", "Date & Time  Friday 9:30 AM", "Venue: Yard 3", "Project: Tower A", "Contractor: Acme",
            "This Drill Plan sets out the drill.", "Plan Scenario", "Smoke in store", "Alarm raised", "Time Sequence", "Time", "Activity",
            "09:30 (1 min)", "Alarm", "09:31", "Muster — all staff",
            "Prepared by", "Reviewed and updated by", "Approved by", "Name", "Jo", "Sam", "Lee", "Date", "01/08/2025"), t)
        assertNull(DrillScenarioFill.fill(docx(p("Plan Scenario")), input))
    }

    @Test fun monthlyPlanMovesCalendarGridAndTextDatesToTheTargetMonth() {
        val days = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
        // August 2025 starts on a Friday.
        val grid = tbl(days, listOf("", "", "", "", "", "1", "2"), listOf("3", "4", "5", "6", "7", "8", "9 Toolbox"))
        // The arguments are a year, the target month 9 and the source month 8, as the rewriteText
        // results below show. The regex matches the whole grid string, so the rewriter, which acts
        // on a MatchResult, rebuilds the full table. Blank cells produce no text, and the
        // "Toolbox" note on the old grid does not come through.
        val out = texts(DocxTableRewriter(2025, 9, 8).invoke(Regex(".*", RegexOption.DOT_MATCHES_ALL).find(grid)!!).toString())
        // September 2025 starts on a Monday and takes five week rows.
        assertEquals(days + (1..30).map { it.toString() }, out)
        // The weekday is recomputed for the same day number in the target month, and "5 August"
        // gains an ordinal. The lowercase "may" is not treated as a month.
        assertEquals("Monday, September 22nd, 2025; 5th September; plan for September 2025; staff may attend",
            MonthlyPlanFill.rewriteText("Friday, August 22nd, 2025; 5 August; plan for August 2025; staff may attend", 2025, 9, 8))
        // A day the target month does not have is left unchanged.
        assertEquals("31 August", MonthlyPlanFill.rewriteText("31 August", 2025, 9, 8))
    }

    @Test fun methodStatementRowCloneTakesADonorWithTheRightCellCount() {
        fun row(vararg c: String) = MethodStatementFill.Span(0, 0, "<w:tr>" + c.joinToString("") { "<w:tc>${p(it)}</w:tc>" } + "</w:tr>")
        // The first row has three cells and the second has two. The clone is given the three-cell
        // row, but the output has two cells, so it takes a donor whose cell count matches the
        // value count.
        val rows = listOf(row("a", "b", "c"), row("d", "e"))
        // A newline in a value splits it into separate text nodes in the same cell.
        val out = SectionTableRowClone(rows, rows[0]).invoke(listOf("Step 1", "Check sling\nTag line"))
        assertEquals(listOf("Step 1", "Check sling", "Tag line"), texts(out.toString()))
        assertEquals(2, Regex("<w:tc>").findAll(out).count())
    }

    @Test fun procedureAddsAnUnmappedLastSectionInsideTheBody() {
        // A heading that contains a section's title, as in "Purpose & Scope" for Purpose, is
        // treated as a match.
        val tpl = docx(p("Purpose &amp; Scope", heading1) + p("old purpose"))
        val input = ProcedureFill.ProcInput("Lifting", "lifting", listOf(
            GenSection("Purpose", listOf("To control lifting.")), GenSection("Emergency Response", listOf("Stop work."))),
            "", "", "", "")
        val x = part(ProcedureFill.fill(tpl, input, emptyList())!!, "word/document.xml")
        assertEquals(listOf("1. Purpose & Scope", "To control lifting.", "2. Emergency Response", "Stop work."), texts(x))
        // Emergency Response has no heading in the template, so it is appended as section 2. It
        // must land before w:sectPr, which stays the last child of the body.
        assertTrue(x.endsWith("Stop work.</w:t></w:r></w:p><w:sectPr/></w:body></w:document>"))
    }

    @Test fun paginationKeepsAnImageParagraphThatEndsTheDocument() {
        val img = "<w:p><w:r><w:drawing/></w:r></w:p>"
        val xml = "<w:body>" + p("Site photo:") + img + "<w:sectPr><w:pgSz w:w=\"11906\"/></w:sectPr></w:body>"
        // An image paragraph directly before the section properties must survive the pagination
        // pass.
        assertTrue(DocxPagination.paginationPass(xml).contains(img))
    }
}
