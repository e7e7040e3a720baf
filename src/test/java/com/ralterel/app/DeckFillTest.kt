/*
 * Builds small pptx archives with DocFixtures, runs each filler on one and inspects the slide XML
 * it returns. PptxFill places a document's title and sections into title and content shapes, and
 * CampaignDeck sets photos into picture frames and their relationship parts. PptxCalendar redraws
 * a month grid. Offsets and sizes are in EMUs.
 */
package com.ralterel.app

import com.ralterel.app.DocFixtures.part
import com.ralterel.app.DocFixtures.pptx
import com.ralterel.app.DocFixtures.slide
import com.ralterel.app.DocFixtures.sp
import com.ralterel.app.DocFixtures.texts
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pptx fillers, each on a small deck built here with the shapes it looks for. */
class DeckFillTest {

    /**
     * Each slide has a full-width title shape on top and a content shape below it.
     */
    private fun s(i: Int, title: String, body: String) = slide(sp("Title $i", title, 0, 0, 9144000, 1000000), sp("Content $i", body, 0, 1200000, 4000000, 2000000))

    @Test fun pptxFillPutsTitleOnTheCoverAndDealsHeadingAndBodyIntoTwoBoxes() {
        val tpl = pptx(listOf(s(1, "Cover", "Sub"), s(2, "old head", "old body"), s(3, "End", "Thanks")))
        val doc = GenDocument("Fall Protection", sections = listOf(GenSection("Hazards", listOf("Open edges")), GenSection("Controls", listOf("Guardrails"))))
        val out = PptxFill.fill(tpl, doc, emptyList(), false, false, false, false, false, false, false, false, false, false,
            twoBoxPartition = true, preserveCover = true, coverSubtitle = "", removeBlankSlides = false)
        // With preserveCover the document title replaces the cover title, and the empty
        // coverSubtitle leaves the authored subtitle in place.
        assertEquals(listOf("Fall Protection", "Sub"), texts(part(out, "ppt/slides/slide1.xml")))
        val two = part(out, "ppt/slides/slide2.xml")
        // twoBoxPartition puts every section heading and bullet on the second slide, in document
        // order.
        assertEquals(listOf("Hazards", "Open edges", "Controls", "Guardrails"), texts(two))
        // The body box spans the slide under the title, inside a 1/24-width margin, its text sized to fit.
        assertTrue(two.contains("<a:off x=\"381000\" y=\"1190500\"/><a:ext cx=\"8382000\" cy=\"5096000\"/>"))
        // sz is in hundredths of a point, so 3200 is 32 pt.
        assertTrue(two.contains("sz=\"3200\""))
        // The last slide, left unfilled, stays exactly as authored.
        assertEquals(s(3, "End", "Thanks"), part(out, "ppt/slides/slide3.xml"))
    }

    @Test fun emptyPlaceholderAheadOfTheSlotsLeavesTheOtherShapesInPlace() {
        // A picture placeholder with no text body comes before the title, and a plain shape named
        // Logo comes after the content slot.
        val ph = "<p:sp><p:nvSpPr><p:cNvPr id=\"3\" name=\"Picture Placeholder\"/><p:cNvSpPr/><p:nvPr><p:ph type=\"pic\"/></p:nvPr></p:nvSpPr><p:spPr/></p:sp>"
        val logo = "<p:sp><p:nvSpPr><p:cNvPr id=\"4\" name=\"Logo\"/><p:cNvSpPr/><p:nvPr/></p:nvSpPr><p:spPr/></p:sp>"
        val tpl = pptx(listOf(slide(ph, sp("Title 1", "old head", 0, 0, 9144000, 1000000), sp("Content 1", "old body", 0, 1200000, 4000000, 2000000), logo)))
        // The section has a heading but no bullets, so its body slot stays empty.
        val out = PptxFill.fill(tpl, GenDocument("", sections = listOf(GenSection("Hazards", emptyList()))), emptyList(), false, false, false, false, false, false,
            dropEmptyPlaceholders = true, pinTitles = false, removeEmptySlots = true, alignSectionBodies = false,
            twoBoxPartition = false, preserveCover = false, coverSubtitle = "", removeBlankSlides = false)
        val x = part(out, "ppt/slides/slide1.xml")
        // The empty placeholder and the empty body slot go; the heading and the logo stay.
        assertEquals(listOf("Hazards"), texts(x))
        assertTrue(x.contains("name=\"Logo\"") && !x.contains("Picture Placeholder") && !x.contains("Content 1"))
    }

    @Test fun campaignPhotosFillFramesAndASharedFrameGetsItsOwnPart() {
        fun pic(id: Int, cx: Int) = "<p:pic><p:nvPicPr><p:cNvPr id=\"$id\" name=\"Picture $id\"/></p:nvPicPr><p:blipFill><a:blip r:embed=\"rId2\"/>" +
            "<a:stretch><a:fillRect/></a:stretch></p:blipFill><p:spPr><a:xfrm><a:off x=\"${id * 100}\" y=\"0\"/><a:ext cx=\"$cx\" cy=\"1000\"/></a:xfrm></p:spPr></p:pic>"
        // Both frames embed rId2, so they share one media part.
        val rels = "<Relationships><Relationship Id=\"rId2\" Type=\"image\" Target=\"../media/image2.png\"/></Relationships>"
        val parts = OverflowMeasure.unzipParts(pptx(listOf(slide(pic(1, 1000), pic(2, 2000))),
            mapOf("ppt/slides/_rels/slide1.xml.rels" to rels, "ppt/media/image2.png" to CampaignDeck.BLANK_PNG)))
        // Two 2:1 photos (PNG headers are enough for their size).
        fun png(w: Int, tag: Int) = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10,
            0, 0, 0, 13, 'I'.code.toByte(), 'H'.code.toByte(), 'D'.code.toByte(), 'R'.code.toByte(), 0, 0, 0, w.toByte(), 0, 0, 0, 10, tag.toByte())
        // a and b carry different tags, so they are distinct contents, and the third entry repeats
        // a.
        val a = png(20, 1); val b = png(20, 2)
        val out = CampaignDeck.placePhotos(parts, listOf(a, b, a), fitAware = true)
        // The first photo replaces image2.png. The second frame gets a new image3.png and an rId3
        // relationship with the full image type, and its blip points to that new part.
        assertArrayEquals(a, out["ppt/media/image2.png"])
        assertArrayEquals(b, out["ppt/media/image3.png"])
        val x = out.getValue("ppt/slides/slide1.xml").decodeToString()
        // The square frame crops the 2:1 photo a quarter each side; the 2:1 frame needs no crop.
        assertTrue(x.contains("<a:blip r:embed=\"rId2\"/><a:srcRect l=\"25000\" r=\"25000\"/>"))
        assertTrue(x.contains("<a:blip r:embed=\"rId3\"/><a:stretch>"))
        assertTrue(out.getValue("ppt/slides/_rels/slide1.xml.rels").decodeToString().contains("Id=\"rId3\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Target=\"../media/image3.png\""))
    }

    @Test fun calendarDrawsTheTargetMonthUnderTheWeekdayHeader() {
        val days = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Fri", "Saturday")
        // Weekday shapes sit 1,000,000 EMU apart, with Friday written short as Fri.
        val header = days.mapIndexed { i, d -> sp("Day $i", d, i * 1000000L, 1000000, 900000, 300000) }
        // The square box with a number shape and an activity shape inside it forms the template's
        // one day cell.
        val numberBox = "<p:sp><p:nvSpPr><p:cNvPr id=\"40\" name=\"Box\"/></p:nvSpPr><p:spPr><a:xfrm><a:off x=\"0\" y=\"1500000\"/><a:ext cx=\"900000\" cy=\"900000\"/></a:xfrm></p:spPr></p:sp>"
        val tpl = pptx(listOf(slide(sp("Month", "August 2025", 100000, 100000, 1500000, 400000), sp("Caption", "MONTHLY PLAN", 3000000, 100000, 3000000, 400000),
            *header.toTypedArray(), numberBox, sp("Num", "1", 50000, 1520000, 300000, 200000), sp("Act", "old", 50000, 1800000, 800000, 400000))))
        // fill returns a nullable result, and !! turns a null into a test failure.
        val x = part(PptxCalendar.fill(tpl, "September 2025", mapOf(3 to "Toolbox talk"))!!, "ppt/slides/slide1.xml")
        // The month title changes, the caption and weekday names stay, and September's 30 days are
        // numbered, with the activity text after day 3 only.
        assertEquals(listOf("September 2025", "MONTHLY PLAN") + days + (1..30).flatMap { if (it == 3) listOf("3", "Toolbox talk") else listOf("$it") }, texts(x))
        // 1 September 2025 is a Monday, so day 3 sits in the Wednesday column of the first row.
        assertTrue(x.contains("<a:off x=\"3050000\" y=\"1800000\"/><a:ext cx=\"800000\" cy=\"400000\"/></a:xfrm></p:spPr><p:txBody><a:bodyPr></a:bodyPr><a:p><a:r><a:rPr lang=\"en-US\" sz=\"1800\"/><a:t>Toolbox talk</a:t>"))
    }
}
