/*
 * Checks the rules behind the observation and document jobs with no screen involved. It covers how
 * ObsFolders.group orders folder and day groups, how ScorecardImport.parse rejects or normalises
 * workbook rows, how SupportMatch.decide picks a format file, and how
 * PhotoPairing.exifDateOriginal finds a photo's date. Each test builds its input in memory,
 * through ObsDocSteps.scorecardXlsx, DocFixtures.zip or a hand-built byte buffer, then asserts on
 * the returned values.
 */
package com.ralterel.app

import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the observation and document jobs: register folders, scorecard rows, photo dates, format matching. */
class ObsDocRulesTest {

    /**
     * Parses the day at midnight in the default time zone and adds 3,600,000 ms, so each stamp
     * falls one hour into that day.
     */
    private fun at(day: String) = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day)!!.time + 3_600_000

    @Test fun registerPinsWhatsAppThenBooksAToZThenNewestDays() {
        val wa = ObsFolderDef(name = ObsFolders.WHATSAPP_FOLDER)
        val beta = ObsFolderDef(name = "beta")
        val alpha = ObsFolderDef(name = "Alpha")
        val early = Observation(projectId = "p", createdAt = at("2026-03-01"))
        val inBeta = Observation(projectId = "p", createdAt = at("2026-03-05"), folderId = beta.id)
        // Its folder was deleted: it goes back to the day it was made.
        val orphan = Observation(projectId = "p", createdAt = at("2026-03-05"), folderId = "gone")
        // The folders are passed out of order (beta, WhatsApp, Alpha), so the expected order below
        // has to come from group itself.
        val groups = ObsFolders.group(listOf(early, inBeta, orphan), listOf(beta, wa, alpha))
        // WhatsApp comes first, then the other folders A to Z, then one group per creation day,
        // newest first, labelled day-month-year, so 05-03-26 comes before 01-03-26.
        assertEquals(listOf(ObsFolders.WHATSAPP_FOLDER, "Alpha", "beta", "05-03-26", "01-03-26"), groups.map { it.name })
        // Empty folders are still listed: WhatsApp and Alpha hold nothing, beta holds inBeta, and
        // each day group holds one observation.
        assertEquals(listOf(0, 0, 1, 1, 1), groups.map { it.observations.size })
        assertEquals(listOf(orphan), groups[3].observations)
    }

    /**
     * Casts to Fail, so a parse that succeeds throws here and fails the calling test.
     */
    private fun reason(bytes: ByteArray) = (ScorecardImport.parse(bytes) as ScorecardImport.ParseResult.Fail).reason

    @Test fun scorecardThatIsNotOneSaysWhy() {
        // Bytes that are not a workbook give REASON_NOT_WORKBOOK, while a real workbook whose
        // header reads No/Area/Finding gives REASON_NOT_LAYOUT.
        assertEquals(ScorecardImport.REASON_NOT_WORKBOOK, reason("plain text".toByteArray()))
        assertEquals(ScorecardImport.REASON_NOT_LAYOUT, reason(ObsDocSteps.scorecardXlsx(
            listOf(listOf("1", "Fire Safety", "Blocked exit")), header = listOf("No", "Area", "Finding"))))
        // A "0" summary is the template's placeholder, not a row.
        assertEquals(ScorecardImport.REASON_NO_ROWS, reason(ObsDocSteps.scorecardXlsx(listOf(listOf("1", "Fire Safety", "0")))))
        // The header takes sheet row 1, so the first data row is reported as row 2, and a summary
        // with no element names that row in its reason.
        assertEquals("row 2 has observation text but no element",
            reason(ObsDocSteps.scorecardXlsx(listOf(listOf("1", "", "Loose scaffold board")))))
    }

    @Test fun scorecardRowsAreNormalised() {
        // The middle row, numbered 40, is expected to be dropped, which is why only items 1 and 2
        // come back.
        val rows = (ScorecardImport.parse(ObsDocSteps.scorecardXlsx(listOf(
            listOf("1", "electrical safety", "Exposed wiring", "", "maybe", "n/a", "N/A", "", "closed", "46093"),
            listOf("40", "Electrical Safety", "Beyond the 31 rows of a scorecard"),
            listOf("2", "Stair access", "Blocked stairs", "", "No", "Foreman", "Clear the stairs", "", "Open", "13/03/2026"),
        ))) as ScorecardImport.ParseResult.Ok).rows
        assertEquals(listOf(1, 2), rows.map { it.itemNo })
        val (a, b) = rows
        // The lower-case "electrical safety" comes back as "Electrical Safety", while "Stair
        // access" is kept as written.
        assertEquals("Electrical Safety", a.element)
        // The answer "maybe" is read as Yes, and "n/a" for the responsible party becomes an empty
        // string, while "N/A" for the corrective action becomes null.
        assertEquals("Yes", a.furtherAction)
        assertEquals("", a.responsible)
        assertNull(a.correctiveAction)
        // The lower-case "closed" marks the row closed, and the spreadsheet day number 46093
        // becomes 2026-03-12.
        assertTrue(a.closed)
        assertEquals("2026-03-12", a.closedDate)
        assertEquals("Stair access", b.element)
        assertEquals(listOf("No", "Foreman", "Clear the stairs"), listOf(b.furtherAction, b.responsible, b.correctiveAction))
        assertEquals(false, b.closed)
        // A typed day/month/year date is rewritten in ISO form even though the row is still open.
        assertEquals("2026-03-13", b.closedDate)
    }

    @Test fun scorecardReadsPastSelfClosingRowsAndCells() {
        // Writes one inline-string cell, which carries its text inside the cell rather than in a
        // shared string table.
        fun c(ref: String, v: String) = "<c r=\"$ref\" t=\"inlineStr\"><is><t>$v</t></is></c>"
        fun book(row3: String) = DocFixtures.zip(mapOf("xl/worksheets/sheet1.xml" to "<worksheet><sheetData><row r=\"1\">" +
            c("A1", "Item") + c("B1", "Elements") + c("C1", "Observation Summary") + "</row><row r=\"2\" ht=\"6\"/><row r=\"3\">$row3</row></sheetData></worksheet>"))
        // D3 is a self-closing styled cell with no value, yet E3 must still land in the
        // further-action column, so columns follow each cell's reference rather than its position.
        val ok = ScorecardImport.parse(book(c("A3", "1") + c("B3", "Fire Safety") + c("C3", "Blocked exit") + "<c r=\"D3\" s=\"2\"/>" + c("E3", "No")))
        assertEquals("No", (ok as ScorecardImport.ParseResult.Ok).rows.single().furtherAction)
        // The error names row 3, the sheet's own row number, not the second row actually read.
        assertEquals("row 3 has observation text but no element", reason(book(c("A3", "1") + c("C3", "Blocked exit"))))
    }

    @Test fun formatSuggestionTakesTheAisFileElseTheClosestNameOfAnAllowedKind() {
        val jsa = SupportFileRec(name = "JSA_template.docx", createdAt = 1)
        val jsaScan = SupportFileRec(name = "JSA_scan.pdf", createdAt = 3)
        val crane = SupportFileRec(name = "Crane_lift_plan.xlsx", createdAt = 2)
        val files = listOf(jsa, jsaScan, crane)
        // An answer naming a held file of a fillable kind wins even though that name does not
        // contain the title, and the backticks around it are stripped.
        assertEquals(SupportMatch.Suggestion(crane, viaAi = true), SupportMatch.decide("`Crane_lift_plan.xlsx`", files, "JSA"))
        // An explicit "NONE." answer gives no suggestion, even though JSA_template.docx matches
        // the title.
        assertNull(SupportMatch.decide("NONE.", files, "JSA"))
        // A file of a kind that can't be filled, or one not held, is no answer: the names decide.
        assertEquals(SupportMatch.Suggestion(jsa, viaAi = false), SupportMatch.decide("JSA_scan.pdf", files, "JSA"))
        // With no answer and only docx allowed, the name match alone picks the template.
        assertEquals(SupportMatch.Suggestion(jsa, viaAi = false), SupportMatch.decide(null, files, "JSA", listOf("docx")))
        // The answer names no held file and no file name comes close to "Noise survey", so nothing
        // is suggested.
        assertNull(SupportMatch.decide("Toolbox.docx", files, "Noise survey"))
    }

    @Test fun photoDateIsReadFromTheExifSubIfdAsCamerasWriteIt() {
        // IFD0 holds only the pointer (0x8769) to the Exif IFD, which holds DateTimeOriginal.
        val tiff = ByteBuffer.allocate(64).put("MM".toByteArray()).putShort(42).putInt(8)
            .putShort(1).putShort(0x8769.toShort()).putShort(4).putInt(1).putInt(26).putInt(0)
            .putShort(1).putShort(0x9003.toShort()).putShort(2).putInt(20).putInt(44).putInt(0)
            .put("2026:03:14 09:30:00\u0000".toByteArray()).array()
        // The 8-byte header puts IFD0 at 8. Its 2-byte count, one 12-byte entry and 4-byte link
        // end at 26, where the Exif IFD starts. The same layout there ends at 44, where the
        // 20-byte date fills the buffer to 64. The TIFF block then sits behind an Exif header
        // inside a minimal JPEG, so the reader must find that segment first.
        val jpeg = byteArrayOf(-1, -40, -1, -31, 0, 72) + "Exif\u0000\u0000".toByteArray() + tiff + byteArrayOf(-1, -39)
        // The colon-separated date comes back as yyyy-MM-dd, with the time dropped.
        assertEquals("2026-03-14", PhotoPairing.exifDateOriginal(jpeg))
    }
}
