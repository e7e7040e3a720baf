/*
 * Drives the observation screens end to end under Robolectric with native graphics, clicking real
 * views and answering camera, gallery, voice and date prompts through ObsDocSteps. Each test
 * starts either from demo data through demoHome, or from a signed-in account with one saved
 * project through signedInProject. In the signed-in case, AI drafts go to the local HttpServer
 * started before every test and stopped after it. Tests seed observations with addObs, then assert
 * on what the store keeps, on photo files and their decoded widths, on downloads and gallery
 * entries listed by MediaProbe, on started share intents and on toasts.
 */
package com.ralterel.app

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import com.ralterel.app.ObsDocSteps.answerCamera
import com.ralterel.app.ObsDocSteps.choose
import com.ralterel.app.ObsDocSteps.click
import com.ralterel.app.ObsDocSteps.jpeg
import com.ralterel.app.ObsDocSteps.toasted

/**
 * The observation jobs: a new observation from Home (photo, voice, GPS, due date) and its AI
 * draft, the register and its folders, one observation's detail, the close-out and the
 * full-screen photo.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ObsJobsTest {
    /**
     * Assigned in standIns before each test and stopped in stop, so it is lateinit.
     */
    private lateinit var server: HttpServer
    /**
     * These are getters rather than stored values, so each use reads TestApp.app and its store
     * afresh.
     */
    private val app get() = TestApp.app
    private val store get() = App.store(app)

    @Before fun standIns() { server = TestApp.startServer(); ObsDocSteps.setUp() }

    @After fun stop() = TestApp.stopServer(server)

    /**
     * Demo mode is on before launch, so Home opens with the demo observations that the register
     * tests find by text, such as "walkway cable" and "good housekeeping".
     */
    private fun demoHome(): Activity {
        DemoMode.setOn(app, true)
        return TestApp.follow(TestApp.launcher()).also { assertEquals(MainActivity::class.java, it.javaClass) }
    }

    /** The user grants the location permission [a] asked for, with a fix on the phone. */
    private fun grantLocation(a: Activity) {
        // Takes the request the screen made, which must ask for fine location alone.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The last known GPS fix is set before the result is delivered, so the screen finds 25.27,
        // 55.29 when it handles the grant.
        shadowOf(a.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.27; longitude = 55.29; time = System.currentTimeMillis() })
        // Delivers the grant with the screen's own request code.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
    }

    /** Signed in on the sign-in stand-in, with a project: the AI drafts through the stand-in server. */
    private fun signedInProject(): Project {
        TestApp.signIn("officer@site.example", "secret-1")
        AccountSession.knownBlocked = false
        val p = Project(name = "North Yard", contractor = "Acme Build")
        // The project is saved before it is made active, so the active id points at a stored
        // project.
        store.projects.add(p); store.save()
        App.setActiveProjectId(app, p.id)
        return p
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

    /** Adds a photo to an edit screen's photo box through the camera. */
    private fun takePhoto(a: Activity, box: Int, name: String) {
        click(a, box)
        choose(app.getString(R.string.btn_take_photo))
        answerCamera(a, jpeg(name))
    }

    private fun register(): ObsListActivity = TestApp.follow(Intent(app, ObsListActivity::class.java)) as ObsListActivity

    private fun list(a: Activity) = a.findViewById<ListView>(R.id.listObs)

    /**
     * Copies a test JPEG to photos/<id>.jpg in the store and links it before adding, so the
     * observation is stored with its photo already on disk.
     */
    private fun addObs(p: Project, text: String, photo: Boolean = true) = Observation(projectId = p.id, observationText = text).also { o ->
        if (photo) { jpeg("o.jpg").copyTo(store.photoFile("photos/${o.id}.jpg"), true); o.photoRel = "photos/${o.id}.jpg" }
        store.addObservation(o)
    }

    /**
     * Names of the files MediaProbe lists under the public Download collection.
     */
    private fun downloads() = MediaProbe.names("Download")

    @Test fun newObservationFromHomeWithPhotoVoiceGpsAndDueDate() {
        val home = demoHome()
        click(home, R.id.btnOpenObs)
        val edit = TestApp.next() as ObsEditActivity
        // Before the grant the GPS line shows no location; after it, the fix is shown with five
        // decimals.
        assertTrue(text(edit, R.id.tvGps).startsWith("📍 No location yet"))
        grantLocation(edit)
        assertTrue(text(edit, R.id.tvGps).contains("25.27000, 55.29000"))

        // Save checks the text first and only then the photo, so the two toasts appear in that
        // order.
        click(edit, R.id.btnSave)
        assertTrue(toasted("Write the observation (or draft it with AI / mic)"))
        type(edit, R.id.etObservation, "Scaffold tag missing")
        click(edit, R.id.btnSave)
        assertTrue(toasted("A photo is required for an observation"))

        takePhoto(edit, R.id.ivPhoto, "hazard.jpg")
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.rowOpenPhotoActions).visibility)
        click(edit, R.id.btnMicOpen)
        // The spoken phrase is trimmed and appended to the typed text with one space, as the saved
        // text below shows.
        ObsDocSteps.answer(edit, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" on level two ")))
        click(edit, R.id.btnTargetDate)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months start at zero, so month 6 is saved as July: 2026-07-15.
            updateDate(2026, 6, 15); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick(); ObsDocSteps.idle()
        }
        type(edit, R.id.etResponsible, "J. Khan")
        click(edit, R.id.btnSave)

        assertTrue(edit.isFinishing)
        val o = store.observations.single { it.observationText.startsWith("Scaffold") }
        assertEquals("Scaffold tag missing on level two", o.observationText)
        assertEquals("2026-07-15", o.targetDate)
        assertEquals("J. Khan", o.responsible)
        assertEquals(25.27, o.gpsLat!!, 1e-9)
        // The two demo observations come first, so this one is numbered 3.
        assertEquals(3, o.itemNo)
        assertEquals(320, BitmapFactory.decodeFile(store.photoFile(o.photoRel).path).width)
        // The photo is also mirrored into the phone's gallery.
        assertEquals(listOf(PhotoMirror.displayName(o, false)), MediaProbe.names("Pictures"))
    }

    @Test fun aiDraftsTheFindingAndTheCloseOutFromThePhotos() {
        signedInProject()
        val reg = register()
        click(reg, R.id.btnObsNew)
        val edit = TestApp.next() as ObsEditActivity
        click(edit, R.id.btnAiGenerate)
        // With no photo, the AI button only shows a toast.
        assertTrue(toasted(app.getString(R.string.obs_ai_no_photos)))

        takePhoto(edit, R.id.ivPhoto, "open.jpg")
        takePhoto(edit, R.id.ivPhotoClose, "close.jpg")
        click(edit, R.id.btnAiGenerate)
        // The draft arrives asynchronously, so the fields are read only once the button is enabled
        // again.
        TestApp.waitFor { edit.findViewById<Button>(R.id.btnAiGenerate).isEnabled }
        val finding = text(edit, R.id.etObservation)
        // The AI status line is the assertion message, so a failed draft shows its reason.
        assertTrue(text(edit, R.id.tvAiStatus), finding.startsWith("During site inspection, it was observed that"))
        assertTrue(text(edit, R.id.etCloseStatement).isNotBlank())
        click(edit, R.id.btnSave)

        val o = store.observations.single()
        assertEquals(finding, o.observationText)
        // A close-out photo plus a drafted close statement saves the new observation as Closed.
        assertEquals("Closed", o.status)
        assertTrue(store.photoFile(o.closeoutPhotoRel!!).exists())
    }

    @Test fun registerFoldersSelectMoveCopyPasteAndZip() {
        val home = demoHome()
        click(home, R.id.linkViewAll)
        val reg = TestApp.next() as ObsListActivity
        val lv = list(reg)
        // The WhatsApp folder is made on the first visit.
        assertTrue(store.obsFolders.any { it.name == ObsFolders.WHATSAPP_FOLDER })

        click(reg, R.id.btnObsCreateFolder)
        // A name of only spaces is refused with a toast and no folder is made.
        ObsDocSteps.typeAndOk("  ")
        assertTrue(toasted(app.getString(R.string.obs_folder_name_required)))
        click(reg, R.id.btnObsCreateFolder)
        ObsDocSteps.typeAndOk("Level 2")
        val level2 = store.obsFolders.single { it.name == "Level 2" }

        // Select both demo observations, then move them together.
        ObsDocSteps.longPressRow(lv, "walkway cable"); choose(app.getString(R.string.obs_select))
        ObsDocSteps.longPressRow(lv, "good housekeeping"); choose(app.getString(R.string.obs_select))
        // A long press on an already selected row opens the menu for the whole selection, so one
        // move takes both observations.
        ObsDocSteps.longPressRow(lv, "walkway cable"); choose(app.getString(R.string.obs_move_to_folder))
        choose("Level 2")
        assertTrue(store.observations.all { it.folderId == level2.id })

        // Copy one into the WhatsApp folder through its paste button.
        ObsDocSteps.longPressRow(lv, "walkway cable"); choose(app.getString(R.string.obs_copy))
        // Opens the WhatsApp folder; the row for that folder then carries the paste button for the
        // copied observation.
        ObsDocSteps.tapRow(lv, ObsFolders.WHATSAPP_FOLDER)
        val pos = ObsDocSteps.rowOf(lv, ObsFolders.WHATSAPP_FOLDER)
        lv.adapter.getView(pos, null, lv).findViewById<View>(R.id.btnFolderPaste).performClick()
        ObsDocSteps.idle()
        val wa = store.obsFolders.single { it.name == ObsFolders.WHATSAPP_FOLDER }
        val copy = store.observations.single { it.folderId == wa.id }
        assertTrue(copy.observationText.contains("walkway cable"))
        // The paste makes a third observation, and the original stays in Level 2.
        assertEquals(3, store.observations.size)

        // Zip the Level 2 folder: downloaded, shared, and marked zipped until unzipped.
        ObsDocSteps.tapRow(lv, app.getString(R.string.lay_back)); ObsDocSteps.longPressRow(lv, "Level 2"); choose(app.getString(R.string.obs_make_zip))
        // The back row leaves the folder so Level 2 can be long-pressed from the top list; the
        // space in its name becomes an underscore in the zip name.
        assertEquals(listOf("Level_2.zip"), downloads())
        // Sharing starts a chooser, and the send intent itself is the one wrapped in EXTRA_INTENT.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Level_2.zip", shared.getStringExtra(Intent.EXTRA_SUBJECT))
        // The zip is also written to the cache's reports folder, and observations.txt holds one
        // block per observation in the folder, separated by a --- line.
        ZipFile(File(reg.cacheDir, "reports/Level_2.zip")).use { z ->
            assertEquals(2, String(z.getInputStream(z.getEntry("observations.txt")).readBytes()).split("\n---\n").size)
        }
        // The zipped mark is kept as a manual:<folder id> line in zipped_folders.txt, and unzip
        // removes it.
        assertTrue(File(reg.filesDir, "zipped_folders.txt").readText().contains("manual:${level2.id}"))
        ObsDocSteps.longPressRow(lv, "Level 2"); choose(app.getString(R.string.obs_unzip))
        assertFalse(File(reg.filesDir, "zipped_folders.txt").readText().contains(level2.id))
    }

    @Test fun galleryPhotosBecomeObservationsInTheOpenFolder() {
        val home = demoHome()
        click(home, R.id.linkViewAll)
        val reg = TestApp.next() as ObsListActivity
        val lv = list(reg)
        ObsDocSteps.tapRow(lv, ObsFolders.WHATSAPP_FOLDER)
        val pos = ObsDocSteps.rowOf(lv, ObsFolders.WHATSAPP_FOLDER)
        lv.adapter.getView(pos, null, lv).findViewById<View>(R.id.btnFolderAddPhotos).performClick()
        val picks = listOf(jpeg("wa1.jpg"), jpeg("wa2.jpg", 200, 300))
        // Two readable files are picked together with a content URI that cannot be opened.
        val clip = android.content.ClipData.newRawUri("", Uri.fromFile(picks[0])).apply { addItem(android.content.ClipData.Item(Uri.fromFile(picks[1]))) }
        val unreadable = Uri.parse("content://gallery/gone.jpg")
        clip.addItem(android.content.ClipData.Item(unreadable))
        ObsDocSteps.answer(reg, Intent().apply { clipData = clip })
        val wa = store.obsFolders.single { it.name == ObsFolders.WHATSAPP_FOLDER }
        val added = store.observations.filter { it.folderId == wa.id }
        // The unreadable pick is skipped without stopping the others, so two observations land in
        // the open folder and the toast counts two.
        assertEquals(2, added.size)
        assertTrue(added.all { store.photoFile(it.photoRel).exists() })
        assertTrue(toasted(app.getString(R.string.obs_photos_added, 2, ObsFolders.WHATSAPP_FOLDER)))
    }

    @Test fun searchAndBulkShareDownloadDelete() {
        val home = demoHome()
        click(home, R.id.linkViewAll)
        val reg = TestApp.next() as ObsListActivity
        val lv = list(reg)
        reg.findViewById<EditText>(R.id.etSearch).setText("housekeeping")
        ObsDocSteps.idle()
        // Only rows matching the search stay, so no row shows the walkway observation.
        assertTrue((0 until lv.adapter.count).none { ObsDocSteps.texts(lv.adapter.getView(it, null, lv)).any { t -> "walkway" in t } })
        reg.findViewById<EditText>(R.id.etSearch).setText("")
        // Select all is chosen from a row's menu, and the later menus act on the whole selection.
        ObsDocSteps.longPressRow(lv, "walkway cable"); choose(app.getString(R.string.obs_select_all))
        ObsDocSteps.longPressRow(lv, "walkway cable"); choose(app.getString(R.string.btn_share))
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Sharing several observations packs them into one zip.
        assertEquals("Observations_shared.zip", shared.getStringExtra(Intent.EXTRA_SUBJECT))
        ObsDocSteps.longPressRow(lv, "walkway cable"); choose(app.getString(R.string.btn_download))
        // Download writes one zip per observation, named by item number.
        assertEquals(listOf("Observation_1.zip", "Observation_2.zip"), downloads().sorted())
        ObsDocSteps.longPressRow(lv, "walkway cable"); choose(app.getString(R.string.delete))
        // Delete waits for a confirmation dialog, and positive accepts it.
        ObsDocSteps.positive()
        assertTrue(store.observations.isEmpty())
        assertEquals(View.VISIBLE, reg.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test fun detailReplacesThePhotoDownloadsAndDeletes() {
        val p = signedInProject()
        val o = addObs(p, "Unguarded edge at the stair core")
        val before = store.photoFile(o.photoRel).readBytes()
        val lv = list(register())
        ObsDocSteps.tapRow(lv, "Unguarded edge")
        val detail = TestApp.next() as ObsDetailActivity
        assertTrue(text(detail, R.id.tvBody).contains("Unguarded edge at the stair core"))
        // The before-photo actions show because addObs gave the observation a photo.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.llBeforeActions).visibility)

        click(detail, R.id.btnReplaceBefore)
        choose(app.getString(R.string.btn_take_photo))
        answerCamera(detail, jpeg("new.jpg", 240, 320))
        // The replacement overwrites the file at the same photoRel, so only the file's bytes
        // change.
        assertFalse(before.contentEquals(store.photoFile(o.photoRel).readBytes()))
        assertTrue(toasted(app.getString(R.string.photo_replaced)))

        click(detail, R.id.btnDownloadObs)
        assertEquals(listOf("Observation_1.zip"), downloads())
        click(detail, R.id.btnDeleteObs)
        ObsDocSteps.positive()
        assertTrue(store.observations.isEmpty())
        assertTrue(detail.isFinishing)

        // An observation that is gone closes the screen.
        val gone = Robolectric.buildActivity(ObsDetailActivity::class.java,
            Intent(app, ObsDetailActivity::class.java).putExtra("obs_id", o.id)).setup().get()
        // Opening the detail screen for the deleted id finishes it at once, with a not-found
        // toast.
        assertTrue(gone.isFinishing)
        assertTrue(toasted(app.getString(R.string.observation_not_found)))
    }

    @Test fun closeOutFromThePickerNeedsTheStatementThenCloses() {
        val p = signedInProject()
        addObs(p, "Fire extinguisher blocked")
        val reg = register()
        click(reg, R.id.btnObsCloseOut)
        val picker = TestApp.next() as CloseoutPickerActivity
        // The picker lists open observations, and tapping one opens the edit screen for its
        // close-out.
        ObsDocSteps.tapRow(picker.findViewById(R.id.listOpen), "Fire extinguisher")
        val edit = TestApp.next() as ObsEditActivity
        takePhoto(edit, R.id.ivPhotoClose, "after.jpg")
        click(edit, R.id.btnSave)
        // An after photo alone is not enough: saving without a close statement is refused.
        assertTrue(toasted(app.getString(R.string.obs_close_stmt_needed)))
        type(edit, R.id.etCloseStatement, "Extinguisher cleared and access kept free.")
        click(edit, R.id.btnSave)
        val o = store.observations.single()
        assertEquals("Closed", o.status)
        assertEquals("Extinguisher cleared and access kept free.", o.correctiveAction)
        // Closing stamps today's date, and the observation leaves the project's open list.
        assertEquals(Dates.today(), o.closedDate)
        assertTrue(store.openObservationsOf(p.id).isEmpty())
    }

    @Test fun closeOutScreenFromTheRegisterDraftsWithAiAndCloses() {
        val p = signedInProject()
        addObs(p, "Oil spill near the generator")
        val lv = list(register())
        val reg = lv.context as Activity
        val pos = ObsDocSteps.rowOf(lv, "Oil spill")
        // The arrow on a card opens its menu, and its close-out item starts the close-out screen.
        lv.adapter.getView(pos, null, lv).findViewById<View>(R.id.tvObsArrow).performClick()
        choose(app.getString(R.string.btn_close_out))
        val close = TestApp.next() as CloseoutActivity
        click(close, R.id.btnConfirmClose)
        // Confirming without an after photo is refused.
        assertTrue(toasted(app.getString(R.string.closeout_photo_required)))
        click(close, R.id.btnTakeAfter)
        answerCamera(close, jpeg("after.jpg"))
        click(close, R.id.btnAiClose)
        TestApp.waitFor { close.findViewById<Button>(R.id.btnAiClose).isEnabled }
        val drafted = text(close, R.id.etCorrective)
        // The AI status text is the failure message if the draft comes back blank.
        assertTrue(text(close, R.id.tvAiStatus), drafted.isNotBlank())
        click(close, R.id.btnConfirmClose)
        val o = store.observations.single()
        assertEquals("Closed", o.status)
        // Confirm saves the drafted text as the corrective action.
        assertEquals(drafted, o.correctiveAction)
        assertTrue(store.photoFile(o.closeoutPhotoRel!!).exists())
        assertNotEquals(null, reg)
    }

    @Test fun fullScreenPhotoRotatesSavesAndShares() {
        val p = signedInProject()
        val o = addObs(p, "Trip hazard")
        val lv = list(register())
        val pos = ObsDocSteps.rowOf(lv, "Trip hazard")
        lv.adapter.getView(pos, null, lv).findViewById<View>(R.id.ivThumb).performClick()
        val view = TestApp.next() as PhotoViewActivity
        // The viewer's title joins the item number and the before-photo label.
        assertEquals("Item #1 — ${app.getString(R.string.detail_photo_label)}", text(view, R.id.tvPhotoTitle))
        click(view, R.id.btnRotatePhoto)
        val f = store.photoFile(o.photoRel)
        // The rotation is written back to the stored file, so the file itself now decodes 240 px
        // wide.
        assertEquals(240, BitmapFactory.decodeFile(f.path).width)
        click(view, R.id.btnSavePhoto)
        // Saving to the gallery names the copy by item number and before/after under
        // Pictures/RalteRel, and the copy keeps the rotation.
        assertEquals(listOf("RalteRel_item1_before.jpg"), MediaProbe.names("Pictures/RalteRel"))
        assertEquals(240, BitmapFactory.decodeFile(MediaProbe.file("RalteRel_item1_before.jpg").path).width)
        assertTrue(toasted(app.getString(R.string.photo_saved_gallery)))
        click(view, R.id.btnSharePhoto)
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Share also goes through a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, send.action)

        // A photo that is not there closes the viewer.
        val missing = Robolectric.buildActivity(PhotoViewActivity::class.java, Intent(app, PhotoViewActivity::class.java)
            .putExtra(PhotoViewActivity.EXTRA_PATH, File(app.cacheDir, "none.jpg").path)).setup().get()
        assertTrue(missing.isFinishing)
    }

    @Test fun watermarkKeepsTheOriginalAndAClosedItemCanLoseItsCloseOutPhoto() {
        val p = signedInProject()
        // commit writes the preference synchronously, so it is set before the edit screen reads
        // it.
        App.prefs(app).edit().putBoolean("watermark", true).commit()
        val reg = register()
        click(reg, R.id.btnObsNew)
        val edit = TestApp.next() as ObsEditActivity
        type(edit, R.id.etObservation, "Loose handrail on stair 2")
        takePhoto(edit, R.id.ivPhoto, "rail.jpg")
        click(edit, R.id.btnSave)
        val o = store.observations.single()
        // With the watermark on, the unmarked photo is kept under an _orig name, and the stored
        // photo differs from it.
        assertEquals("photos/${o.id}_orig.jpg", o.photoOrigRel)
        assertFalse(store.photoFile(o.photoOrigRel).readBytes().contentEquals(store.photoFile(o.photoRel).readBytes()))

        // Closed with its evidence, then edited from the card menu: the close-out photo is deleted.
        jpeg("after.jpg").copyTo(store.photoFile("photos/${o.id}_close.jpg"), true)
        // applyCloseout and update put the observation into the closed state outside any screen,
        // with its close-out photo on disk.
        GuidedFlow.applyCloseout(o, "Handrail fixed", "photos/${o.id}_close.jpg", "2026-03-02")
        store.update(o)
        val lv = list(register())
        lv.adapter.getView(ObsDocSteps.rowOf(lv, "Loose handrail"), null, lv).findViewById<View>(R.id.tvObsArrow).performClick()
        choose(app.getString(R.string.rec_edit))
        val again = TestApp.next() as ObsEditActivity
        assertEquals("Handrail fixed", text(again, R.id.etCloseStatement))
        // Deleting the close-out photo asks first, and the item stays Closed once the edited
        // statement is saved.
        click(again, R.id.btnDeleteClose)
        ObsDocSteps.positive()
        type(again, R.id.etCloseStatement, "Handrail fixed and checked")
        click(again, R.id.btnSave)
        val closed = store.observations.single()
        assertEquals("Closed", closed.status)
        assertEquals(null, closed.closeoutPhotoRel)
        assertEquals("Handrail fixed and checked", closed.correctiveAction)
        assertEquals(p.id, closed.projectId)
    }

    @Test fun selectAllInsideAFolderLeavesOtherFoldersAlone() {
        val p = signedInProject()
        val kept = addObs(p, "Loose cable at the gate")
        val inFolder = addObs(p, "Missing toe board")
        // Only one observation is moved into Level 2, so select all inside that folder must not
        // reach the other one.
        store.moveObservationToFolder(inFolder.id, store.createObsFolder("Level 2").id)
        val lv = list(register())
        ObsDocSteps.tapRow(lv, "Level 2")
        ObsDocSteps.longPressRow(lv, "toe board"); choose(app.getString(R.string.obs_select_all))
        ObsDocSteps.longPressRow(lv, "toe board"); choose(app.getString(R.string.delete))
        ObsDocSteps.positive()
        // The delete removes only the folder's observation.
        assertEquals(listOf(kept.id), store.observations.map { it.id })
    }

    @Test fun replacingTheAfterPhotoSurvivesARecreate() {
        val p = signedInProject()
        val o = addObs(p, "Open trench edge")
        // An existing after photo is set up so that replacing it has a file to overwrite.
        jpeg("c.jpg").copyTo(store.photoFile("photos/${o.id}_c.jpg"), true)
        o.closeoutPhotoRel = "photos/${o.id}_c.jpg"; store.update(o)
        val before = store.photoFile(o.photoRel).readBytes()
        val c = Robolectric.buildActivity(ObsDetailActivity::class.java,
            Intent(app, ObsDetailActivity::class.java).putExtra(ObsDetailActivity.EXTRA_OBS_ID, o.id)).setup()
        click(c.get(), R.id.btnReplaceAfter)
        choose(app.getString(R.string.btn_take_photo))
        // The camera launch is captured before the activity is rebuilt, and its result is
        // delivered to the new instance.
        val cam = ObsDocSteps.started(CameraActivity::class.java)
        c.recreate()
        shadowOf(c.get()).receiveResult(cam, Activity.RESULT_OK,
            Intent().putExtra(CameraActivity.EXTRA_PHOTO_PATH, jpeg("new.jpg", 240, 320).absolutePath))
        ObsDocSteps.idle()
        // The result must still go to the after photo: the before photo is unchanged, and the
        // close-out photo is the new 240 px image.
        assertTrue(before.contentEquals(store.photoFile(o.photoRel).readBytes()))
        assertEquals(240, BitmapFactory.decodeFile(store.photoFile(o.closeoutPhotoRel!!).path).width)
    }

    @Test fun editsKeptOverARecreateStillAskBeforeBackDropsThem() {
        val o = addObs(Project(name = "North Yard"), "Blocked fire exit")
        // Opens the edit screen directly on a stored observation.
        val c = Robolectric.buildActivity(ObsEditActivity::class.java,
            Intent(app, ObsEditActivity::class.java).putExtra(ObsEditActivity.EXTRA_OBS_ID, o.id)).setup()
        type(c.get(), R.id.etObservation, "Blocked fire exit at gate 3")
        c.recreate()
        // The typed change is kept across the rebuild.
        assertEquals("Blocked fire exit at gate 3", text(c.get(), R.id.etObservation))
        c.get().onBackPressed()
        // Back does not finish while edits are pending; it shows the discard dialog instead.
        assertFalse(c.get().isFinishing)
        assertEquals(app.getString(R.string.discard_body), shadowOf(ObsDocSteps.dialog()).message)
    }
}
