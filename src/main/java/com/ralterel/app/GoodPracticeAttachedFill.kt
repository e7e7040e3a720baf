package com.ralterel.app

import com.ralterel.app.HouseFill.PptxForm
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Fills the attached Good Practice PPTX template: rewrites the label-anchored
 * answer paragraphs of every Good Practice shape ("Contractor", "Project",
 * "Best Practice", "Description"), cuts the template's instruction phrases out
 * of the slide text, and places the photos.
 */
object GoodPracticeAttachedFill {

    /**
     * matches() requires the whole name, so "ppt/slides/_rels/slide1.xml.rels" is not a slide.
     */
    private val SLIDE_RE = Regex("ppt/slides/slide\\d+\\.xml")
    // One <p:sp> shape element.
    private val SHAPE_RE = Regex("<p:sp>.*?</p:sp>", RegexOption.DOT_MATCHES_ALL)
    private val TEXT_RE = Regex("<a:t>(.*?)</a:t>")

    /** Label kinds recognised in a Good Practice shape. */
    private enum class Label { CONTRACTOR, PROJECT, BEST, DESCRIPTION }

    private val LABELS: List<Pair<String, Label>> = listOf(
        "contractor" to Label.CONTRACTOR,
        "project" to Label.PROJECT,
        "best practice" to Label.BEST,
        "description" to Label.DESCRIPTION
    )

    /** Up to two de-duplicated Good Practice photos. */
    fun fillPhotos(input: HousePhotoInput): List<ByteArray> = PhotoPickStore.dedupe(input.goodPractice).take(2)

    /** If [text] is a label we recognise, returns (label, rest-of-paragraph). */
    private fun labelPrefixOf(text: String): Pair<Label, String?>? {
        val t = text.trim()
        val low = t.lowercase()
        for ((key, label) in LABELS) {
            if (low == key || low == "$key:") return Pair(label, null)
            // Here "Project: Alpha" gives (PROJECT, "Alpha"). A bare "Project" or "Project:" gives
            // a null suffix.
            if (low.startsWith("$key:")) return Pair(label, t.substring(key.length + 1).trim())
        }
        return null
    }

    /** True if [text] contains one of the template's instruction phrases. */
    fun isPlaceholderInstruction(text:String):Boolean{
        val low=text.lowercase()
        return "describe yourself" in low || "as per attached format" in low
    }

    private fun isLabel(text: String): Boolean = labelPrefixOf(text) != null

    // Paragraph texts of one shape.
    private fun paraTexts(shapeXml: String): List<String> = PptxForm.shapeParagraphTexts(shapeXml)

    /** A shape is a Good Practice program shape if it contains all four labels
     *  "Contractor", "Project", "Best Practice", "Description" somewhere. */
    private fun isGpShape(shapeXml: String): Boolean {
        val found = HashSet<Label>()
        for (t in paraTexts(shapeXml)) {
            val (label, _) = labelPrefixOf(t) ?: continue
            found.add(label)
        }
        // Four means all four labels are present. A shape lacking any of them is left untouched by
        // fillShape.
        return found.size == 4
    }

    /**
     * Rewrites one Good Practice shape: each answer goes inline after its label
     * when the label paragraph carries text of its own, otherwise into the first
     * value paragraph after the label.
     */
    internal fun fillShape(
        shapeXml: String,
        contractor: String,
        project: String,
        bestName: String,
        bestPara: String,
        description: String
    ): String {
        if (!isGpShape(shapeXml)) return shapeXml
        val paras = paraTexts(shapeXml)
        // Map each recognised label to its paragraph index + existing suffix.
        val labelAt = HashMap<Label, Int>()
        val labelSuffix = HashMap<Label, String?>()
        for ((i, t) in paras.withIndex()) {
            val (label, suffix) = labelPrefixOf(t) ?: continue
            // Only the first paragraph of each label counts as its anchor. Later repeats are still
            // skipped by the isLabel checks, so they are never blanked.
            if (label !in labelAt) {
                labelAt[label] = i
                labelSuffix[label] = suffix
            }
        }
        // Sorted by paragraph index, these anchors bound each label's section: a section runs up
        // to the next label or to the end of the shape.
        val labelsInOrder = labelAt.entries.sortedBy { it.value }

        // Paragraphs touched this pass (inline + plain), so they are not also
        // blanked by the sweep below.
        val touched = HashSet<Int>()
        val inline = HashMap<Int, Pair<String, String>>()  // idx -> label, value
        val plain = HashMap<Int, String>()

        fun write(label: Label, labelText: String, value: String): Int? {
            val at = labelAt[label] ?: return null
            // A non-null suffix means the label paragraph already holds text after the colon, so
            // the answer replaces that text inline.
            if (labelSuffix[label] != null) {
                inline[at] = Pair(labelText, value); touched.add(at); return at
            }
            // If the section has no free non-blank paragraph, the answer is dropped and null is
            // returned.
            val target = firstValue(labelAt, paras, touched, labelsInOrder, label) ?: return null
            plain[target] = value; touched.add(target); return target
        }

        write(Label.CONTRACTOR, "Contractor:", contractor)
        write(Label.PROJECT, "Project:", project)
        // BEST is written first, so its target is already in touched. nthValue(..., 1) then finds
        // the next free value paragraph in the Best Practice section for bestPara. If there is
        // none, the first blank paragraph after the name's target is used.
        val bestTarget = write(Label.BEST, "Best Practice:", bestName)
        (nthValue(labelAt, paras, touched, labelsInOrder, Label.BEST, 1)
            ?: firstBlankAfter(labelAt, paras, touched, labelsInOrder, bestTarget, Label.BEST))
            ?.let { plain[it] = bestPara; touched.add(it) }
        // The Description answer goes inline or into the first value paragraph
        // after its label.
        val descTarget = write(Label.DESCRIPTION, "Description:", description)

        // Blank every other non-empty, non-label paragraph not written above.
        for ((i, t) in paras.withIndex()) {
            // Any untouched leftover template text is cleared. Blank and label paragraphs are
            // kept.
            if (t.isBlank() || isLabel(t) || i in touched) continue
            plain[i] = "" // cut whole paragraph
        }

        var sp = shapeXml
        for ((i, text) in plain) sp = PptxForm.setShapeParagraphText(sp, i, text)
        for ((i, lv) in inline) sp = PptxForm.setShapeParagraphInlineValue(sp, i, lv.first, lv.second)
        // Tighten the spacing of the paragraph holding the description answer.
        if (descTarget != null) sp =
            PptxForm.tightenParagraphSpacing(sp, descTarget)
        // Collapse the spacer paragraph just before the Description label.
        val dIdx = labelAt[Label.DESCRIPTION]
        // The guard keeps the spacer index from going negative when Description is the first
        // paragraph.
        if (dIdx != null && dIdx > 0) sp = PptxForm.collapseSpacerParagraph(sp, dIdx - 1)
        sp = PptxFill.applyAutofit(sp, setOf(0))
        return sp
    }

    // --- paragraph-walker helpers (index-stable, label-anchored) ---

    private fun nextLabelAfter(labelsInOrder: List<Map.Entry<Label, Int>>, paras: List<String>, after: Int): Int =
        labelsInOrder.firstOrNull { it.value > after }?.value ?: paras.size

    private fun firstValue(
        labelAt: HashMap<Label, Int>, paras: List<String>, touched: HashSet<Int>,
        labelsInOrder: List<Map.Entry<Label, Int>>, label: Label
    ): Int? {
        val at = labelAt[label] ?: return null
        val end = nextLabelAfter(labelsInOrder, paras, at)
        for (j in (at + 1) until end)
            if (paras[j].isNotBlank() && !isLabel(paras[j]) && j !in touched) return j
        return null
    }

    private fun nthValue(
        labelAt: HashMap<Label, Int>, paras: List<String>, touched: HashSet<Int>,
        labelsInOrder: List<Map.Entry<Label, Int>>, label: Label, n: Int
    ): Int? {
        val at = labelAt[label] ?: return null
        val end = nextLabelAfter(labelsInOrder, paras, at)
        var k = 0
        for (j in (at + 1) until end) {
            if (paras[j].isNotBlank() && !isLabel(paras[j]) && j !in touched) {
                k++; if (k == n) return j
            }
        }
        return null
    }

    private fun firstBlankAfter(
        labelAt: HashMap<Label, Int>, paras: List<String>, touched: HashSet<Int>,
        labelsInOrder: List<Map.Entry<Label, Int>>, after: Int?, label: Label
    ): Int? {
        val at = labelAt[label] ?: return null
        // The search starts after the best-name target when there is one, otherwise after the
        // label. It stops before the next label.
        val start = (after ?: at) + 1
        val end = nextLabelAfter(labelsInOrder, paras, at)
        for (j in start until end)
            if (paras[j].isBlank() && !isLabel(paras[j]) && j !in touched) return j
        return null
    }

    private fun fillSlide(xml: String, contractor: String, project: String, bestName: String, bestPara: String, description: String): String =
        SHAPE_RE.replace(xml) { fillShape(it.value, contractor, project, bestName, bestPara, description) }

    fun fill(
        template: ByteArray,
        doc: HouseDoc,
        pairs: List<Pair<String, String>>,
        photos: List<ByteArray>,
        officerDescription: String,
        projectName: String,
        formatTitle: String
    ): ByteArray {
        // The practice name is the form field first. If that is blank, the document title is used
        // unless it equals the format title. Last comes the "Best Practice" pair.
        val bestFromForm = doc.fields["bestPractice"]?.trim().orEmpty()
            .ifBlank { if (doc.title == formatTitle) "" else doc.title.orEmpty() }
            .ifBlank { pairs.firstOrNull { it.first == "Best Practice" }?.second?.trim().orEmpty() }
        // A value that only repeats the practice name or the document title.
        fun isNameOnly(v: String): Boolean {
            val n = GoodPracticeContent.normName(v)
            return v.isNotBlank() && (n == GoodPracticeContent.normName(bestFromForm) ||
                n == GoodPracticeContent.normName(doc.title))
        }
        // A description counts as real if it has at least 200 characters or ends in . ! or ?. So
        // "Fall arrest" is rejected and "Workers clip on." is accepted.
        fun isRealDescription(v: String): Boolean =
            v.isNotBlank() && !isNameOnly(v) && (v.length >= 200 ||
                v.trimEnd().endsWith(".") || v.trimEnd().endsWith("!") || v.trimEnd().endsWith("?"))

        val officer = officerDescription.trim()
        var description = GoodPracticeContent.scrubCompanyNames(
            doc.fields["description"]?.trim().orEmpty(), "[Your Company]")
        val (bestPara, generatedDescription) =
            if (bestFromForm.isNotBlank())
                GoodPracticeContent.generatedParagraphs(bestFromForm, "[Your Company]", "[Your Company]")
            else Pair("", "")
        // A real officer description wins; otherwise keep the form's own
        // description if it reads as one, else use the generated paragraph.
        val officerUsable = officer.isNotBlank() && !isNameOnly(officer) && isRealDescription(officer)
        if (officerUsable) description = officer
        else if (!isRealDescription(description))
            // The generated paragraph exists only when a practice name was found. Otherwise the
            // description ends up empty.
            description = if (bestFromForm.isNotBlank()) generatedDescription else ""
        // The "already contains it" test uses the first 25 characters of the sentence after
        // dropping its last character.
        val whatSentence = if (officerUsable) "" else GoodPracticeContent.salvageWhatLine(doc.fields["whatItDoes"] ?: "")
        // Append the "what it does" line unless the description already contains it.
        if (whatSentence.isNotBlank() && description.isNotBlank() &&
            !description.contains(whatSentence.dropLast(1).take(25))) {
            val d = description.trim()
            // A missing period is supplied. "Harness check" plus "It stops falls." gives "Harness
            // check. It stops falls."
            description = if (d.endsWith(".")) "$d $whatSentence" else "$d. $whatSentence"
        }
        // "Project Name" is preferred over "Project", and the projectName argument is the last
        // resort.
        val project = pairs.firstOrNull { it.first == "Project Name" }?.second
            ?: pairs.firstOrNull { it.first == "Project" }?.second
            ?: projectName

        // The contractor slot always gets the literal "Company".
        val out = LinkedHashMap<String, ByteArray>()
        for ((n, data) in partsOf(template)) {
            if (SLIDE_RE.matches(n)) {
                val s = fillSlide(String(data, Charsets.UTF_8),
                    contractor = "Company", project = project, bestName = bestFromForm,
                    bestPara = bestPara, description = description)
                // Enlarge the spacer, fit the description, then append the program boxes.
                out[n] = HouseFiller.appendGpProgramBoxes(
                    HouseFiller.fitGpDescription(HouseFiller.enlargeGpSpacer(s))).toByteArray(Charsets.UTF_8)
            } else if (PptxFill.isMasterOrLayout(n)) {
                // Masters and layouts get their watermarks stripped. Every other part passes
                // through byte for byte.
                out[n] = PptxFill.stripWatermarks(String(data, Charsets.UTF_8)).toByteArray(Charsets.UTF_8)
            } else out[n] = data
        }
        // Cut any instruction phrase out of the slide text runs and put the
        // description in its place.
        val collapsed = LinkedHashMap<String, ByteArray>()
        for ((n, data) in out) {
            if (!SLIDE_RE.matches(n)) { collapsed[n] = data; continue }
            // Only attribute-less <a:t> runs are matched. In a run holding an instruction phrase,
            // the text before the earliest phrase is kept and everything from it on becomes the
            // description. For example, "Note: describe yourself here" becomes "Note: " plus the
            // description. The phrases are the same as in isPlaceholderInstruction.
            val x = TEXT_RE.replace(String(data, Charsets.UTF_8)) { m ->
                val t = unescape(m.groupValues[1]).lowercase()
                val cuts = listOf(t.indexOf("describe yourself"), t.indexOf("as per attached format")).filter { it >= 0 }
                if (cuts.isEmpty()) m.value
                else "<a:t>" + escape(unescape(m.groupValues[1]).substring(0, cuts.min()) + description) + "</a:t>"
            }
            collapsed[n] = x.toByteArray(Charsets.UTF_8)
        }
        return zipParts(CampaignDeck.placePhotos(collapsed, photos, fitAware = true))
    }

    internal fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    /**
     * &amp; is replaced last so that an escaped "&amp;lt;" comes out as the text "&lt;" and not as
     * "<".
     */
    internal fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
    private fun partsOf(template: ByteArray): LinkedHashMap<String, ByteArray> = TemplateReport.unzip(template)

    private fun zipParts(parts: Map<String, ByteArray>): ByteArray {
        val baos = ByteArrayOutputStream()
        ZipOutputStream(baos).use { z ->
            parts["[Content_Types].xml"]?.let { z.putZip("[Content_Types].xml", it) }
            for ((n, d) in parts) if (n != "[Content_Types].xml") z.putZip(n, d)
        }
        return baos.toByteArray()
    }

    private fun ZipOutputStream.putZip(n: String, d: ByteArray) { putNextEntry(ZipEntry(n)); write(d); closeEntry() }
}
