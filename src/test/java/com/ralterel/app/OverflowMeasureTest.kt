/*
 * Checks the overflow measure in two layers, using the platform's real font metrics through
 * Robolectric's native graphics. The first test measures text width and wraps text, checked
 * through the lines that come back. The second builds a one-slide deck with the shared fixtures
 * and reads each shape's fill through pptxShapeFills: its inner box, the height its text needs,
 * the fill fraction and the autofit scale.
 */
package com.ralterel.app

import com.ralterel.app.DocFixtures.pptx
import com.ralterel.app.DocFixtures.slide
import com.ralterel.app.DocFixtures.sp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The overflow measure's wrap and fit rules, on the platform's own font metrics. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverflowMeasureTest {

    @Test fun wrapBreaksAtWordsAtNewlinesAndInsideOverlongWords() {
        // w is the width of exactly two words, so a limit of w + 0.5 holds "word word" but never
        // three words.
        val w = OverflowMeasure.measureTextWidthPt("word word", 18.0)
        // Width should grow with font size. Doubling 18 to 36 should nearly double it, and the 1.9
        // leaves room for rounding in the metrics.
        assertTrue(OverflowMeasure.measureTextWidthPt("word", 36.0) > 1.9 * OverflowMeasure.measureTextWidthPt("word", 18.0))
        assertEquals(listOf("word word", "word word", "word"), OverflowMeasure.wrapTextPt("word word word word word", 18.0, w + 0.5).lines)
        // The blank line between the two newlines is kept as an empty line rather than dropped.
        assertEquals(listOf("word", "", "word"), OverflowMeasure.wrapTextPt("word\n\nword", 18.0, w).lines)
        // There is room for five a's plus 0.1pt, so the 40-letter word is cut inside into 40 / 5 =
        // 8 pieces.
        val long = OverflowMeasure.wrapTextPt("a".repeat(40), 18.0, OverflowMeasure.measureTextWidthPt("aaaaa", 18.0) + 0.1).lines
        assertEquals(List(8) { "aaaaa" }, long)
    }

    @Test fun fillIsNeededHeightOverInnerHeightAndAutofitScalesTheText() {
        val text = List(30) { "hazard" }.joinToString(" ")
        // All three boxes are 2743200 x 914400 EMU, which is 216 x 72 pt at 12700 EMU per point.
        // The third adds normAutofit with fontScale 50000.
        val deck = pptx(listOf(slide(
            sp("Short", "Open edge", 0, 0, 2743200, 914400),
            sp("Long", text, 0, 0, 2743200, 914400),
            sp("Fit", text, 0, 0, 2743200, 914400, "<a:normAutofit fontScale=\"50000\"/>"),
        )))
        val (short, long, fit) = OverflowMeasure.pptxShapeFills(deck)
        assertEquals("slide 1", short.slideLabel)
        // The box loses 7.2pt on each side and 3.6pt top and bottom. These are the usual
        // PowerPoint body insets of 91440 and 45720 EMU.
        assertEquals(216.0 - 14.4, short.innerWidthPt, 0.01)
        assertEquals(72.0 - 7.2, short.innerHeightPt, 0.01)
        // One line of 18pt at the 1.2 line factor.
        assertEquals(21.6 / 64.8, short.fillFraction, 0.001)
        assertTrue(long.fillFraction > 1.0)
        // A fontScale of 50000 is read as exactly half.
        assertEquals(0.5, fit.autofitScale!!, 0.0)
        // At half size each line is half as tall and holds more words, so the text needs less than
        // half the height.
        assertTrue(fit.neededHeightPt < long.neededHeightPt / 2)
    }
}
