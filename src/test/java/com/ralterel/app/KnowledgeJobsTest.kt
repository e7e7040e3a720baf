/*
 * Tests the knowledge corner: its list of sections, the folders inside a section, importing and
 * reading files, asking questions against a section's books, finding and downloading a free book,
 * the standards browser with its questions, and dictation in a studio form. Screens are opened
 * through TestApp.follow, and the activity each tap starts is collected with TestApp.next.
 * JobSteps handles rows, dialogs and menu picks. Work that runs in the background is awaited with
 * TestApp.waitFor, and a local HTTP server started before each test answers the network calls. The
 * last three tests call KnowledgeStore.addFile, FindBook.candidateFor and StandardsQa.parseReply
 * directly, with no screen.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The knowledge corner's jobs: its hub, the section book folders, their books, and the standards. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KnowledgeJobsTest {
    private lateinit var server: HttpServer
    private val app get() = TestApp.app
    private val store get() = App.store(app)

    @Before fun start() { server = TestApp.startServer() }

    @After fun stop() = TestApp.stopServer(server)

    /**
     * Demo mode is on before the launcher is followed, so the home screen opens on the demo store.
     */
    private fun demoHome(): Activity {
        DemoMode.setOn(app, true)
        return TestApp.follow(TestApp.launcher())
    }

    /** A section screen, opened from the menu panel's row [label]. */
    private fun sectionFromMenu(label: Int): KnowledgeActivity {
        val home = demoHome()
        // The menu opens as its own activity, which TestApp.next then returns.
        AppMenu.openPanel(home)
        val panel = TestApp.next()!!
        JobSteps.tapTile(panel, app.getString(label))
        return TestApp.next() as KnowledgeActivity
    }

    /**
     * The section is picked by the name passed in the intent extra, skipping the menu.
     */
    private fun section(name: String) =
        TestApp.follow(Intent(app, KnowledgeActivity::class.java).putExtra(KnowledgeActivity.EXTRA_SECTION, name)) as KnowledgeActivity

    /** A PDF whose pages carry [lines] in their text layer. */
    private fun pdf(lines: List<String>): ByteArray {
        // Builds one text block in font F1 at 11 points, starting at 60,760; each line is shown
        // with Tj and the next line moves 16 units down.
        val content = "BT /F1 11 Tf 60 760 Td " + lines.joinToString(" ") { "($it) Tj 0 -16 Td" } + " ET"
        // /Length is the character count, which equals the byte count because ISO-8859-1 writes
        // one byte per character for these plain ASCII lines.
        return ("%PDF-1.4\n1 0 obj\n<< /Length ${content.length} >>\nstream\n$content\nendstream\nendobj\n%%EOF\n")
            .toByteArray(Charsets.ISO_8859_1)
    }

    private fun signedIn() {
        TestApp.signIn("officer@site.example", "secret-1")
        // Sets the session's knownBlocked flag to false after signing in.
        AccountSession.knownBlocked = false
    }

    @Test fun cornerOpensTheStandardsAndTheScaffoldGuide() {
        val home = demoHome()
        JobSteps.tapTile(home, app.getString(R.string.knowledge_corner_title))
        val corner = TestApp.next() as KnowledgeCornerActivity
        val list = corner.findViewById<ListView>(R.id.listCornerSections)
        // The corner lists exactly two sections, Standards first and then Scaffolding, read from
        // the first text of each row.
        assertEquals(listOf(app.getString(R.string.tile_standards), app.getString(R.string.tile_scaffolding)),
            (0 until list.adapter.count).map { JobSteps.texts(JobSteps.row(list, it)).first() })
        shadowOf(list).performItemClick(0)
        val standards = TestApp.next()!!
        assertEquals(StandardsActivity::class.java, standards.javaClass)
        // The standards screen is told by an extra that it was opened from the corner.
        assertEquals(NavParents.ORIGIN_CORNER, standards.intent.getStringExtra(NavParents.EXTRA_ORIGIN))
        shadowOf(list).performItemClick(1)
        assertEquals(ScaffoldActivity::class.java, TestApp.next()!!.javaClass)
    }

    @Test fun sectionFoldersAreCreatedRenamedDeletedAndOpened() {
        val crane = sectionFromMenu(R.string.know_crane_title)
        assertEquals(app.getString(R.string.know_crane_title), crane.findViewById<TextView>(R.id.tvKnowTitle).text.toString())
        fun create(name: String) {
            crane.findViewById<View>(R.id.btnKnowCreateFolder).performClick()
            JobSteps.answerDialog(name)
        }
        // A name of only spaces adds no folder, as the two names checked below show.
        create("   ")
        create("Rigging manuals")
        create("Lift plans")
        val list = crane.findViewById<ListView>(R.id.listKnowFolders)
        fun names() = (0 until list.adapter.count).map { JobSteps.row(list, it).findViewById<TextView>(R.id.tvFolderRowName).text.toString() }
        assertEquals(listOf("Rigging manuals", "Lift plans"), names())
        // Folders made from the crane screen are stored under the "crane" section.
        assertEquals(listOf("crane", "crane"), store.knowledgeFolders.map { it.section })
        // Long press: rename, then delete.
        fun menu(pos: Int, item: Int) {
            // The long-click listener is called directly with the row view, which opens the row
            // menu; item 0 renames and item 1 deletes.
            list.onItemLongClickListener.onItemLongClick(list, JobSteps.row(list, pos), pos, pos.toLong())
            JobSteps.pickItem(item)
        }
        menu(1, 0)
        JobSteps.answerDialog("Lift plans 2027")
        // Delete on the first folder removes it straight away, with no confirmation step.
        menu(0, 1)
        assertEquals(listOf("Lift plans 2027"), names())
        assertEquals(listOf("Lift plans 2027"), store.knowledgeFolders.map { it.name })
        shadowOf(list).performItemClick(0)
        val folder = TestApp.next() as KnowledgeFolderActivity
        assertEquals("Lift plans 2027", folder.findViewById<TextView>(R.id.tvKfTitle).text.toString())
        assertEquals(app.getString(R.string.know_crane_title), folder.findViewById<TextView>(R.id.tvKfSection).text.toString())
    }

    @Test fun filesAreImportedIntoAFolderAndTheirTextRead() {
        DemoMode.setOn(app, true)
        // The folder exists before the section screen opens, so it is at row 0 of the list.
        KnowledgeStore.createFolder(store, KnowledgeSections.FIRE, "Fire manuals")
        val fire = section(KnowledgeSections.FIRE)
        shadowOf(fire.findViewById<ListView>(R.id.listKnowFolders)).performItemClick(0)
        val folder = TestApp.next() as KnowledgeFolderActivity
        val dir = File(app.cacheDir, "picked").apply { mkdirs() }
        val manual = File(dir, "hot-work.pdf").apply {
            writeBytes(pdf(listOf("Hot work permits are issued for welding, cutting and grinding.",
                "A fire watch stays for sixty minutes after the work ends.",
                "Extinguishers are placed within ten metres of the hot work.",
                "Combustibles are cleared from a radius of eleven metres.")))
        }
        val notes = File(dir, "drill-notes.txt").apply { writeText("Assembly point B is by the north gate.") }
        // This file is never written, so its import must fail while the other two succeed.
        val gone = File(dir, "lost.pdf")
        folder.findViewById<View>(R.id.btnKfImport).performClick()
        val picker = shadowOf(folder).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val picked = ClipData.newRawUri(null, Uri.fromFile(manual)).apply {
            addItem(ClipData.Item(Uri.fromFile(notes)))
            addItem(ClipData.Item(Uri.fromFile(gone)))
        }
        // All three picks come back as the result's ClipData, as a multi-select document picker
        // returns them.
        shadowOf(folder).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = picked })
        // The import runs in the background; it is done once both readable files are stored as
        // books.
        TestApp.waitFor { store.knowledgeFiles.size == 2 && store.knowledgeFiles.all { it.isBook() } }
        // The summary names the file that could not be read.
        val summary = shadowOf(JobSteps.dialog()).message.toString()
        // The summary gives the count added and the folder name, and names the file it could not
        // read.
        assertTrue(summary, summary.contains(app.getString(R.string.import_added, 2, "Fire manuals")) && summary.contains("lost.pdf"))
        val pdfRec = store.knowledgeFiles.single { it.name == "hot-work.pdf" }
        // Each line drawn in the PDF comes back as a line of its own in the extracted text.
        assertTrue(KnowledgeStore.extractedText(pdfRec, store)!!.lines().contains("A fire watch stays for sixty minutes after the work ends."))
        assertEquals("Assembly point B is by the north gate.", KnowledgeStore.extractedText(store.knowledgeFiles.single { it.name == "drill-notes.txt" }, store))
        val list = folder.findViewById<ListView>(R.id.listKfFiles)
        // Both rows end with the label used for files whose text is available.
        assertTrue(JobSteps.rowTexts(list).count { it.endsWith(app.getString(R.string.kf_state_text)) } == 2)
        // Delete one from its menu.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as KnowledgeFileRec).name == "drill-notes.txt" }
        shadowOf(list).performItemClick(pos)
        // Tapping a file opens its menu; item 1 deletes it once the confirmation is accepted.
        JobSteps.pickItem(1)
        JobSteps.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("hot-work.pdf"), store.knowledgeFiles.map { it.name })
        assertEquals(1, list.adapter.count)
        // The folder and its book are still there at the next start.
        App.resetStore()
        assertEquals(listOf("Fire manuals"), store.knowledgeFolders.map { it.name })
        assertEquals(listOf("hot-work.pdf"), store.knowledgeFiles.map { it.name })
    }

    @Test fun askAnswersOnlyFromTheSectionsBooks() {
        signedIn()
        val empty = section(KnowledgeSections.CONFINED)
        empty.findViewById<EditText>(R.id.etKnowQuestion).setText("How often is the air tested?")
        empty.findViewById<View>(R.id.btnKnowAsk).performClick()
        // With no books in the section the answer is given at once, without a search.
        assertEquals(app.getString(R.string.know_no_books), empty.findViewById<TextView>(R.id.tvKnowAnswer).text.toString())

        val f = KnowledgeStore.createFolder(store, KnowledgeSections.CONFINED, "Entry")
        // The file is added with no bytes, and setExtracted gives it text in "text" mode, so the
        // question is answered from that text alone.
        val book = KnowledgeStore.addFile(store, KnowledgeSections.CONFINED, f.id, "entry-permit.txt", ByteArray(0), "import")
        KnowledgeStore.setExtracted(store, book.id, "The atmosphere is tested for oxygen, flammable gas and toxic gas " +
            "before entry and continuously while workers are inside. An attendant stays at the entrance.", "text")
        val confined = section(KnowledgeSections.CONFINED)
        val answer = confined.findViewById<TextView>(R.id.tvKnowAnswer)
        fun ask(q: String) {
            confined.findViewById<EditText>(R.id.etKnowQuestion).setText(q)
            confined.findViewById<View>(R.id.btnKnowAsk).performClick()
            // The answer shows a searching message while it works; the wait ends when it is
            // replaced.
            TestApp.waitFor { answer.text.toString() != app.getString(R.string.know_searching) }
        }
        ask("Which crane signals are used?")
        // A question the book does not cover gets the not-in-book reply instead of an answer from
        // elsewhere.
        assertEquals(app.getString(R.string.know_not_in_book), answer.text.toString())
        ask("How is the atmosphere tested before entry?")
        // A found answer ends by naming the book it came from.
        assertTrue(answer.text.toString(), answer.text.endsWith(app.getString(R.string.know_from_book, "entry-permit.txt")))
        // report_failed with an empty argument gives the failure prefix, and the answer must not
        // start with it.
        assertFalse(answer.text.startsWith(app.getString(R.string.report_failed, "")))
    }

    @Test fun freeBookIsFoundDownloadedAndRead() {
        val scaffolding = section(KnowledgeSections.SCAFFOLDING)
        scaffolding.findViewById<View>(R.id.btnKnowFind).performClick()
        val find = TestApp.next() as FindBookActivity
        // The section's suggested shelf.
        val shelf = find.findViewById<LinearLayout>(R.id.llFindSuggestions)
        // The shelf has one button for each suggestion kept for the scaffolding section.
        assertEquals(KnowledgeSuggestions.forSection("scaffolding").size, shelf.childCount)
        find.findViewById<EditText>(R.id.etFindQuery).setText("  ")
        find.findViewById<View>(R.id.btnFindSearch).performClick()
        // A query of only spaces runs no search and leaves the status empty.
        assertEquals("", find.findViewById<TextView>(R.id.tvFindStatus).text.toString())
        // A suggestion with a search phrase searches for it.
        (0 until shelf.childCount).map { shelf.getChildAt(it) as Button }.first { it.text.contains("Scaffold Safety Handbook") }.performClick()
        val results = find.findViewById<ListView>(R.id.listFindResults)
        TestApp.waitFor { results.adapter.count > 0 }
        assertTrue(JobSteps.texts(JobSteps.row(results, 0)).first().contains("Scaffold Safety Handbook", ignoreCase = true))
        shadowOf(results).performItemClick(0)
        // Picking a result asks first; accepting starts the download.
        JobSteps.press(AlertDialog.BUTTON_POSITIVE)
        TestApp.waitFor { store.knowledgeFiles.any { it.isBook() } }
        val rec = store.knowledgeFiles.single()
        assertEquals("archive.org", rec.source)
        // Downloaded books go into a folder named "Books" in the section, and the record's source
        // is archive.org.
        assertEquals(listOf("Books"), store.knowledgeFolders.filter { it.id == rec.folderId }.map { it.name })
        // The extracted text starts with the book's title line.
        assertEquals("Scaffold Safety Handbook", KnowledgeStore.extractedText(rec, store)!!.lines().first())
        TestApp.waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(app.getString(R.string.find_downloaded)) == true }
    }

    @Test fun standardsAreBrowsedAndAnswered() {
        signedIn()
        val std = TestApp.follow(Intent(app, StandardsActivity::class.java))
        val list = std.findViewById<ListView>(R.id.listStdEntries)
        val all = list.adapter.count
        // The spinner position is the group's index plus one, so position 0 is not a group.
        std.findViewById<Spinner>(R.id.spStdGroup).setSelection(StandardsLib.GROUPS.indexOf(StandardsLib.G_1926) + 1)
        ShadowLooper.idleMainLooper()
        // Picking a group narrows the list to some entries but not all of them.
        assertTrue(list.adapter.count in 1 until all)
        assertTrue((0 until list.adapter.count).all { (list.adapter.getItem(it) as StdEntry).group == StandardsLib.G_1926 })
        // The search applies within the chosen group, and the hits are read back without idling
        // the looper.
        std.findViewById<EditText>(R.id.etStdSearch).setText("scaffold")
        val hits = (0 until list.adapter.count).map { list.adapter.getItem(it) as StdEntry }
        assertTrue(hits.isNotEmpty() && hits.all { it.group == StandardsLib.G_1926 })
        shadowOf(list).performItemClick(0)
        // Tapping an entry opens a dialog titled with its reference.
        assertEquals(hits[0].ref, shadowOf(JobSteps.dialog()).title.toString())

        std.findViewById<View>(R.id.btnStdTabAsk).performClick()
        std.findViewById<View>(R.id.btnStdHistory).performClick()
        assertEquals(app.getString(R.string.std_history_empty), std.findViewById<TextView>(R.id.tvStdStatus).text.toString())
        std.findViewById<EditText>(R.id.etStdQuestion).setText("When is guardrail needed on a scaffold platform?")
        std.findViewById<View>(R.id.btnStdAsk).performClick()
        // The Ask button is disabled while a question runs, so its return to enabled marks the
        // answer's arrival.
        TestApp.waitFor { std.findViewById<Button>(R.id.btnStdAsk).isEnabled }
        assertEquals(View.VISIBLE, std.findViewById<View>(R.id.llStdAnswer).visibility)
        assertEquals("When is guardrail needed on a scaffold platform?", std.findViewById<TextView>(R.id.tvStdQuestionShown).text.toString())
        assertTrue(std.findViewById<TextView>(R.id.tvStdAnswer).text.isNotBlank())
        // Kept in the history.
        std.findViewById<View>(R.id.btnStdHistory).performClick()
        // Each question asked is listed in the history dialog, and the one just asked comes first.
        assertTrue(shadowOf(JobSteps.dialog()).items[0].startsWith("When is guardrail needed"))
        JobSteps.press(AlertDialog.BUTTON_NEGATIVE)
        // No translation model on this device: the app says so.
        std.findViewById<Spinner>(R.id.spStdLanguage).setSelection(1)
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.std_translation_failed), std.findViewById<TextView>(R.id.tvStdTranslation).text.toString())
    }

    @Test fun dictationBecomesProfessionalText() {
        signedIn()
        val project = Project(name = "North Yard")
        // The project is added and saved, then made active, so the form has a project to attach
        // to.
        store.projects.add(project)
        store.save()
        App.setActiveProjectId(app, project.id)
        val host = TestApp.follow(Intent(app, MainActivity::class.java))
        // The drill menu item opens a studio form, which TestApp.next collects.
        AppMenu.handle(host, AppMenu.ID_DRILL)
        val form = TestApp.next() as StudioFormActivity
        val description = form.findViewById<EditText>(R.id.etFormDescription)
        val status = form.findViewById<TextView>(R.id.tvFormStatus)
        fun speak(words: String) {
            form.findViewById<View>(R.id.btnFormSpeak).performClick()
            val mic = shadowOf(form).nextStartedActivity
            assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, mic.action)
            // The recognizer's result carries the spoken words as its single candidate.
            shadowOf(form).receiveResult(mic, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, arrayListOf(words)))
            // Writing is done once the status leaves its writing message.
            TestApp.waitFor { status.text.toString() != app.getString(R.string.sf_speech_writing) }
        }
        // The words go through the AI twice: a literal pass, then the professional one.
        speak("drill done all men go to assembly point in four minute")
        // An empty status means the AI rewrite succeeded.
        assertEquals("", status.text.toString())
        val written = description.text.toString()
        assertTrue(written.isNotBlank() && !written.contains("all men go to assembly point"))
        // Without the AI the spoken words are kept as they were, and the screen says why.
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut()
        speak("two fire extinguisher missing")
        // The raw words are added after the text already there, with a space between.
        assertEquals("$written two fire extinguisher missing", description.text.toString())
        assertTrue(status.text.toString(), status.text.contains("your spoken words are kept as they are"))
    }

    /** A file keeps its name and extension, without the path it came with, and never overwrites another. */
    @Test fun knowledgeFilesKeepTheirExtensionAndTheirOwnName() {
        DemoMode.setOn(app, true)
        val f = KnowledgeStore.createFolder(store, KnowledgeSections.CRANE, "Charts")
        // A Windows path, a name repeated from the first, a forward-slash path with brackets, and
        // a name with no extension.
        val names = listOf("C:\\docs\\load chart.pdf", "load chart.pdf", "notes/rigging (v2).docx", "README")
            .map { KnowledgeStore.addFile(store, KnowledgeSections.CRANE, f.id, it, byteArrayOf(1), "import").name }
        // Directories are stripped, spaces become underscores, brackets are dropped, a repeated
        // name gets _2 before its extension, and a name with no extension stays as it is.
        assertEquals(listOf("load_chart.pdf", "load_chart_2.pdf", "rigging_v2.docx", "README"), names)
        // PDF and DOCX names are planned for text extraction; a name without an extension gets no
        // plan.
        assertEquals(listOf(BookText.Mode.TEXT, BookText.Mode.TEXT, BookText.Mode.TEXT, BookText.Mode.NONE), names.map { BookText.planFor(it) })
    }

    /** An archive.org item gives its best readable file; an item with none gives no candidate. */
    @Test fun foundItemOffersItsBestReadableFile() {
        // Sizes arrive as strings or as numbers, and both forms are read.
        val meta = """{"files":[{"name":"_scan.pdf","format":"Text PDF","size":"10"},{"name":"book.epub","format":"EPUB","size":2048},
            {"name":"book.pdf","format":"PDF","size":"4096"},{"name":"book_djvu.txt","format":"DjVuTXT","size":"99"}]}"""
        val c = FindBook.candidateFor("Rigging Handbook", "rigging-handbook", meta)!!
        // Of the four files, book.pdf is the one chosen, with its format and its size read as a
        // Long.
        assertEquals(listOf("book.pdf", "PDF", 4096L), listOf(c.fileName, c.format, c.sizeBytes))
        // The download URL is built from the item identifier and the chosen file name.
        assertTrue(c.downloadUrl.endsWith("archive.org/download/rigging-handbook/book.pdf"))
        // An item with only an image, or metadata that is not JSON, gives no candidate.
        assertEquals(null, FindBook.candidateFor("X", "x", """{"files":[{"name":"x.jpg","format":"JPEG"}]}"""))
        assertEquals(null, FindBook.candidateFor("X", "x", "<html>"))
    }

    /** A standards reply split into its three sections; the references keep their own lines. */
    @Test fun standardsReplyIsSplitIntoItsSections() {
        val p = StandardsQa.parseReply("""
            Direct answer:
            Guardrails are needed on platforms 10 ft or more above a lower level.
            What the standard requires:
            Top rails at 38-45 in; midrails halfway.
            References:
            29 CFR 1926.451
            29 CFR 1926.502
        """.trimIndent())
        assertEquals("Guardrails are needed on platforms 10 ft or more above a lower level.", p.answer)
        // Each section runs up to the next header, and every line under References: becomes its
        // own entry.
        assertEquals("Top rails at 38-45 in; midrails halfway.", p.requires)
        assertEquals(listOf("29 CFR 1926.451", "29 CFR 1926.502"), p.references)
        // Without the section headers, the text ahead of the references is the answer.
        assertEquals("Guardrails are needed.", StandardsQa.parseReply("Guardrails are needed.\nReferences:\n29 CFR 1926.502").answer)
    }
}
