/*
 * Loads a stored report by the id passed in the intent, parses its saved JSON back into a
 * GenDocument, and builds one title field plus a heading field and a body field for each section,
 * or for each slide when the document has slides but no sections. On save, the fields are read
 * back by index into a new GenDocument. It is rendered on a background thread to the report's
 * existing format and written over the report's file. The record's title and JSON are then updated
 * and the store is saved. headingInputs and bodyInputs are filled in the same order as the
 * sections or slides, and save depends on that index match.
 */
package com.ralterel.app

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * 문서 수동 편집기 — 이미 생성된 문서(섹션 본문/제목/슬라이드 텍스트)를 폼에서 직접 수정해
 * 같은 형식(docx/xlsx/pptx/pdf)으로 다시 저장한다.
 *
 * 저장된 GeneratedReport.contentJson(GenDocument 직렬화)을 역직렬화해 입력 폼을 채우고,
 * 저장 시 ReportConvert로 DeckContent를 만든 뒤 해당 형식의 렌더러로 같은 파일 경로에 덮어쓴다.
 */
class DocEditActivity : BaseActivity() {

    /**
     * Set only after both the record and its parsed document exist. While either is null, save
     * returns without doing anything.
     */
    private var record: GeneratedReport? = null
    private var original: GenDocument? = null

    // 1:1 대응되는 제목 필드 + 본문 멀티라인 필드(문단은 줄바꿈, 불릿은 "• " prefix)
    private val headingInputs = ArrayList<EditText>()
    /**
     * Entry i in both lists belongs to section i, or slide i in slide mode.
     */
    private val bodyInputs = ArrayList<EditText>()
    private lateinit var titleInput: EditText

    /**
     * True only when there are no sections and at least one slide. A document that has both is
     * edited as sections, and its slides are carried over unchanged. A null document gives false.
     */
    private val slideMode get() = original?.sections.isNullOrEmpty() && !original?.slides.isNullOrEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doc_edit)
        BottomNav.attach(this, 1)
        EdgeBar.attach(this)
        val ctx = this
        val store = App.store(ctx)

        val id = intent.getStringExtra(EXTRA_REPORT_ID) ?: ""
        val rec = store.reports.find { it.id == id }
        val doc = rec?.let { DocJson.genDocumentFromJson(it.contentJson) }

        // If the record is missing or its JSON does not parse, the screen closes before any field
        // is built. The save button is never wired in that case, so the uninitialized titleInput
        // is never read.
        if (rec == null || doc == null) {
            Toast.makeText(ctx, R.string.edit_reason_nocontent, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        record = rec
        original = doc
        buildEditor(doc)

        // The listener is attached after buildEditor, so titleInput exists by the time save reads
        // it.
        findViewById<Button>(R.id.btnDocEditSave).setOnClickListener { save() }
    }

    /**
     * GenDocument의 섹션(본문) 또는 슬라이드를 폼 입력 필드로 구성. 제목은 공통 1개,
     * 그 아래 헤딩(or 슬라이드 제목)+본문(문단/불릿을 줄바꿈으로 펼침)이 섹션/슬라이드별로 반복된다.
     */
    private fun buildEditor(doc: GenDocument) {
        val container = findViewById<LinearLayout>(R.id.llDocEdit)
        val ctx = this

        // 제목(표지) — 본문/슬라이드 형식 공통
        titleInput = EditText(ctx).apply {
            setText(doc.title)
            hint = getString(R.string.docedit_title_hint)
            textSize = 16f
            setTextColor(getColor(R.color.text_primary))
            setHintTextColor(getColor(R.color.text_secondary))
        }
        container.addView(titleInput)

        if (!slideMode) {
            doc.sections.forEachIndexed { i, sec ->
                val heading = EditText(ctx).apply {
                    setText(sec.heading)
                    hint = getString(R.string.docedit_heading_hint)
                    textSize = 15f
                    setTextColor(getColor(R.color.text_primary))
                    setHintTextColor(getColor(R.color.text_secondary))
                }
                val body = EditText(ctx).apply {
                    // 문단은 그대로, 불릿은 "• " prefix를 붙여 한 필드에 라인 단위로 펼친다.
                    val lines = ArrayList<String>()
                    // All paragraphs are placed before all bullets, so an interleaved order is not
                    // kept. For example, paragraphs ["A"] and bullets ["B"] become "A\n• B".
                    lines.addAll(sec.paragraphs)
                    lines.addAll(sec.bullets.map { "• $it" })
                    setText(lines.joinToString("\n"))
                    hint = getString(R.string.docedit_body_hint)
                    textSize = 14f
                    minLines = 3
                    setTextColor(getColor(R.color.text_primary))
                    setHintTextColor(getColor(R.color.text_secondary))
                }
                headingInputs.add(heading)
                bodyInputs.add(body)
                container.addView(sectionLabel(i + 1))
                container.addView(heading)
                container.addView(body)
            }
        } else {
            doc.slides.forEachIndexed { i, sl ->
                val title = EditText(ctx).apply {
                    setText(sl.title)
                    hint = getString(R.string.docedit_heading_hint)
                    textSize = 15f
                    setTextColor(getColor(R.color.text_primary))
                    setHintTextColor(getColor(R.color.text_secondary))
                }
                val body = EditText(ctx).apply {
                    setText(sl.bullets.joinToString("\n") { "• $it" })
                    hint = getString(R.string.docedit_body_hint)
                    textSize = 14f
                    minLines = 3
                    setTextColor(getColor(R.color.text_primary))
                    setHintTextColor(getColor(R.color.text_secondary))
                }
                headingInputs.add(title)
                bodyInputs.add(body)
                container.addView(sectionLabel(i + 1))
                container.addView(title)
                container.addView(body)
            }
        }
    }

    /**
     * Numbering is 1-based and follows the order of sections or slides.
     */
    private fun sectionLabel(n: Int): TextView = TextView(this).apply {
        text = "§ $n"
        textSize = 12f
        setPadding(0, 16, 0, 0)
    }

    /** 본문 멀티라인 필드를 다시 문단(비-불릿)·불릿("• ")로 분류 — 줄 단위로 원래 복원. */
    private fun splitBody(raw: String): Pair<List<String>, List<String>> {
        val paras = ArrayList<String>()
        val bullets = ArrayList<String>()
        // Each line is trimmed, and blank lines are dropped. For example, "Intro\n\n• one\n  •two
        // " gives paragraphs ["Intro"] and bullets ["one", "two"]. A paragraph typed with a
        // leading • becomes a bullet.
        for (line in raw.split("\n")) {
            val t = line.trim()
            if (t.isEmpty()) continue
            if (t.startsWith("•")) bullets.add(t.removePrefix("•").trim()) else paras.add(t)
        }
        return Pair(paras, bullets)
    }

    private fun save() {
        val rec = record ?: return
        val orig = original ?: return
        val store = App.store(this)
        // A blank title falls back to the original title instead of saving an empty one.
        val newTitle = titleInput.text.toString().trim().ifBlank { orig.title }

        // 편집된 폼 내용을 GenDocument로 재조립
        val newDoc = if (!slideMode) {
            val newSections = ArrayList<GenSection>()
            // The loop runs over the original sections, so the section count cannot change. A
            // missing body field yields no paragraphs or bullets, and a missing heading field
            // keeps the old heading. copy keeps every other GenSection field.
            orig.sections.forEachIndexed { i, sec ->
                val body = splitBody(bodyInputs.getOrNull(i)?.text?.toString() ?: "")
                newSections.add(sec.copy(
                    heading = headingInputs.getOrNull(i)?.text?.toString()?.trim() ?: sec.heading,
                    paragraphs = body.first,
                    bullets = body.second,
                ))
            }
            // The slides are passed through untouched in section mode.
            GenDocument(newTitle, orig.docRef, newSections, orig.slides)
        } else {
            val newSlides = ArrayList<GenSlide>()
            // For example, a body of "• a\nb\n\n" becomes bullets ["a", "b"]. Lines with or
            // without the marker are treated the same.
            orig.slides.forEachIndexed { i, sl ->
                // 슬라이드는 문단 개념이 없어 모든 라인을 불릿으로 취급
                val bullets = (bodyInputs.getOrNull(i)?.text?.toString() ?: "")
                    .split("\n")
                    .map { it.trim().removePrefix("•").trim() }
                    .filter { it.isNotEmpty() }
                newSlides.add(GenSlide(headingInputs.getOrNull(i)?.text?.toString()?.trim() ?: sl.title, bullets))
            }
            GenDocument(newTitle, orig.docRef, orig.sections, newSlides)
        }

        val ext = ReportConvert.extOf(rec)
        val btn = findViewById<Button>(R.id.btnDocEditSave)
        // Disabled so a second tap cannot start a parallel render and write. It is re-enabled
        // after both success and failure.
        btn.isEnabled = false

        // 동기 렌더+파일 덮어쓰기 → 스레드, UI 갱신은 runOnUiThread
        Thread {
            // Any exception from rendering, the unknown-format branch, file writing or store.save
            // is captured here and shown in a toast. The file is written before the record fields
            // change, so a failed write leaves the title and JSON as they were.
            val result = runCatching {
                val deck = ReportConvert.deckContentOf(newDoc)
                val data: ByteArray = when (ext) {
                    "docx" -> DeckRenderers.docx(deck)
                    "xlsx" -> DeckRenderers.xlsx(deck)
                    "pptx" -> DeckPptx.render(deck)
                    "pdf" -> DeckPdf.render(deck)
                    else -> throw IllegalStateException("format")
                }
                // 기존 보고서 파일 경로에 덮어쓴다.
                val file = store.reportFile(rec)
                // Creates any missing parent directories so that writeBytes does not fail on a
                // fresh path.
                file.parentFile?.mkdirs()
                file.writeBytes(data)
                // 재편집 입력원(contentJson)도 같이 갱신해 다음 편집 시 누적 반영
                rec.title = newTitle
                // Storing the edited document means the next edit starts from this version rather
                // than the first generated one.
                rec.contentJson = DocJson.genDocumentToJson(newDoc)
                store.save()
            }
            // Toasts and finish must run on the main thread. The activity closes only on success,
            // so after a failure the user can edit again and retry.
            runOnUiThread {
                btn.isEnabled = true
                result.onSuccess {
                    Toast.makeText(this, R.string.edit_saved, Toast.LENGTH_SHORT).show()
                    finish()
                }.onFailure { e ->
                    Toast.makeText(this, getString(R.string.report_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    companion object {
        /**
         * The value sent under this key is the report id, which onCreate matches against
         * store.reports.
         */
        const val EXTRA_REPORT_ID = "docedit_report_id"
    }
}
