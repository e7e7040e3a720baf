/*
 * Opens each site tool along a user's paths (the Home tiles in demo mode, the Site tools list, the
 * app menu), then drives the tool and reads its views, preferences and the store. Devices are
 * Robolectric shadows: a sine tone fed to the microphone, a light sensor, a simulated location
 * fix, and camera or gallery results handed back by hand. Outside hosts are a local test server,
 * which the wind and map tests stop or swap out to reach their offline paths. Taps idle the main
 * looper, and the polling wait keeps idling while tool work runs on other threads.
 */
package com.ralterel.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import android.provider.MediaStore
import com.ralterel.app.standin.StandInServer
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

/**
 * The site tools' jobs, each opened the way the app opens it: the Home tiles,
 * the Site tools list, the menu. Devices are Robolectric's (microphone samples, a light sensor,
 * a location fix); outside hosts are the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class SiteToolsJobsTest {
    private lateinit var server: HttpServer
    /**
     * Read on each use, so the current test's application is used.
     */
    private val app get() = TestApp.app

    @Before fun standIns() { server = TestApp.startServer() }

    @After fun stop() {
        // Clearing the microphone source keeps one test's tone from feeding the next test.
        ShadowAudioRecord.clearSource()
        TestApp.stopServer(server)
    }

    // ─── helpers ──────────────────────────────────────────────────────────

    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** Taps the tile or card that shows [text] (its nearest clickable parent). */
    private fun tapCard(a: Activity, text: String) {
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // Unlike the shared tapping step, this climbs to the nearest clickable view, whether or
        // not it has a listener, and gives null above the root.
        fun card(v: View): View? = if (v.isClickable) v else (v.parent as? View)?.let(::card)
        // Partial text matches are dropped; firstNotNullOf throws when no shown label has a
        // clickable parent.
        found.filter { it.isShown && (it as? TextView)?.text?.toString() == text }.firstNotNullOf(::card).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Clicks the row of list [listId] that shows [text]; returns the screen it opens. */
    private fun openRow(a: Activity, listId: Int, text: String): Activity {
        val lv = a.findViewById<ListView>(listId)
        // Each row is built fresh, with no view to reuse, and searched for the text; first throws
        // when no row shows it.
        val pos = (0 until lv.adapter.count).first { text in texts(lv.adapter.getView(it, null, lv)) }
        // Clicking by position with a null view runs the list's item listener, as a tap on that
        // row would.
        lv.performItemClick(null, pos, pos.toLong())
        return TestApp.next()!!
    }

    private fun waitFor(what: String, a: Activity? = null, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            // On timeout, the failure message carries the visible text of the given screen, to
            // show where it stopped.
            assertTrue("timed out waiting for $what " + a?.let { TestApp.visibleText(it) }, System.currentTimeMillis() < end)
            // Sleeps before idling, so whatever background threads posted in the meantime is run
            // by the idle.
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun demoHome(): Activity {
        // Demo mode is set before the launcher runs, so Home opens on the demo store.
        DemoMode.setOn(app, true)
        return TestApp.follow(TestApp.launcher())
    }

    /** Site tools opened from the Home tile (demo), or directly when signed in for the AI. */
    private fun siteTools(signedIn: Boolean = false): Activity = if (!signedIn) {
        val home = demoHome()
        // On the demo path, the tool list is reached from the Home tile and is the next screen
        // started.
        tapCard(home, app.getString(R.string.site_tools))
        TestApp.next()!!
    } else TestApp.follow(android.content.Intent(app, SiteToolsActivity::class.java))

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The microphone: a steady 1 kHz tone of [amplitude] (full scale 1.0), as PCM16 blocks. */
    private fun toneAtMicrophone(amplitude: Double) {
        // The phase counter lives outside the source, so consecutive blocks continue one unbroken
        // sine wave.
        var phase = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) {
                    // Sample n is amplitude × 32767 × sin(2π·1000·n/44100), a 1 kHz tone at 44.1
                    // kHz; at 0.05 the peak is about 1638.
                    audioData[offsetInShorts + i] = (amplitude * 32767 * sin(2 * PI * 1000 * phase++ / 44100)).toInt().toShort()
                }
                // Each read waits 10 ms and fills the whole request, so the reader gets a steady
                // flow without spinning.
                Thread.sleep(10)
                return sizeInShorts
            }
        })
    }

    // ─── 1. the hub ───────────────────────────────────────────────────────

    @Test fun siteToolsTileListsEveryToolAndOpensIt() {
        val tools = siteTools()
        assertEquals(SiteToolsActivity::class.java, tools.javaClass)
        val lv = tools.findViewById<ListView>(R.id.listTools)
        val expected = listOf(
            R.string.menu_live_wind to WindActivity::class.java, R.string.menu_lux_meter to LuxActivity::class.java,
            R.string.menu_scaffold_height to SiteMeasureActivity::class.java,
            R.string.menu_excavation_depth to SiteMeasureActivity::class.java,
            R.string.menu_scaffold_check to SiteMeasureActivity::class.java,
            R.string.menu_lifting_calculator to CalcListActivity::class.java,
            R.string.menu_noise_meter to NoiseActivity::class.java, R.string.slogans_title to SlogansActivity::class.java,
            R.string.tool_title to ToolListActivity::class.java,
        )
        // The list holds exactly the nine expected tools, in this order.
        assertEquals(expected.size, lv.adapter.count)
        val modes = ArrayList<String?>()
        expected.forEachIndexed { pos, (title, screen) ->
            assertTrue(app.getString(title) in texts(lv.adapter.getView(pos, null, lv)))
            // Each click's start is taken off the app's queue at once, so the next row's start is
            // read on its own.
            lv.performItemClick(null, pos, pos.toLong())
            val started = shadowOf(app).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            // The three photo-measure rows open the same screen and differ only in the
            // measure_mode extra.
            if (screen == SiteMeasureActivity::class.java) modes += started.getStringExtra("measure_mode")
        }
        assertEquals(listOf("scaffold_height", "excavation_depth", "scaffold_check"), modes)
    }

    // ─── 2–3. calculators and conversions ─────────────────────────────────

    @Test fun calculatorTakesTheManhoursLogAndRefusesAWrongEntry() {
        val home = demoHome()
        tapCard(home, app.getString(R.string.tile_calculators))
        val list = TestApp.next()!!
        assertEquals(CalcListActivity::class.java, list.javaClass)
        val calc = openRow(list, R.id.listCalcs, "TRIR / TCIR")
        assertEquals(CalcActivity::class.java, calc.javaClass)
        val fields = calc.findViewById<ViewGroup>(R.id.llCalcFields)
        val inputs = (0 until fields.childCount).map { fields.getChildAt(it) }.filterIsInstance<EditText>()
        // The demo project's log: 3 days × 24 people × 10 h, after 12,000 opening hours.
        assertEquals("12720", inputs[1].text.toString())
        assertTrue(app.getString(R.string.calc_from_log, "Sample Project (Demo)") in texts(fields))

        inputs[0].setText("three")
        click(calc, R.id.btnCalcCompute)
        // A non-number is flagged on its own field, and no result is shown.
        assertEquals(app.getString(R.string.calc_not_a_number), inputs[0].error.toString())
        assertEquals(View.GONE, calc.findViewById<View>(R.id.tvCalcResult).visibility)

        inputs[0].setText("3")
        // The base is chosen by the radio button whose label holds this text; single fails if that
        // label is missing or repeated.
        val bases = ArrayList<View>().also { fields.findViewsWithText(it, "1,000,000 h", View.FIND_VIEWS_WITH_TEXT) }
        (bases.single() as RadioButton).isChecked = true
        click(calc, R.id.btnCalcCompute)
        // 3 cases × 1,000,000 ÷ 12,720 hours = 235.849…, shown to two decimals as 235.85.
        assertEquals("TRIR = 235.85", text(calc, R.id.tvCalcResult))
        assertEquals("Per 1,000,000 manhours worked.", text(calc, R.id.tvCalcDetail))
    }

    @Test fun conversionFillsTheOtherUnitsAndClearsThemOnAWrongEntry() {
        val home = demoHome()
        tapCard(home, app.getString(R.string.tile_calculators))
        val calc = openRow(TestApp.next()!!, R.id.listCalcs, "Convert — Wind speed")
        val fields = calc.findViewById<ViewGroup>(R.id.llCalcFields)
        val boxes = (0 until fields.childCount).map { fields.getChildAt(it) }.filterIsInstance<EditText>()
        assertEquals(listOf("km/h", "m/s", "mph"), Calcs.WIND_UNITS)
        // Typing in one box refills the others with no button press: 10 m/s is 36 km/h, and 10 ÷
        // 0.44704 = 22.3694 mph.
        boxes[1].setText("10")
        assertEquals(listOf("36", "10", "22.3694"), boxes.map { it.text.toString() })
        boxes[1].setText("ten")
        // A non-number clears the other boxes and leaves the typed text as it is.
        assertEquals(listOf("", "ten", ""), boxes.map { it.text.toString() })
    }

    @Test fun noiseCalculatorMeasuresASegmentIntoTheNextFreeRow() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        toneAtMicrophone(0.05)
        val home = demoHome()
        tapCard(home, app.getString(R.string.tile_calculators))
        val calc = openRow(TestApp.next()!!, R.id.listCalcs, "Noise Exposure (TWA)")
        val fields = calc.findViewById<ViewGroup>(R.id.llCalcFields)
        val rows = (0 until fields.childCount).map { fields.getChildAt(it) }.filterIsInstance<EditText>()
        // The first pair of rows, a level and its hours, is filled by hand, so the measurement
        // goes to the next free pair.
        rows[0].setText("85"); rows[1].setText("4")
        click(calc, R.id.btnCalcNoiseMeasure)
        waitFor("a level") { text(calc, R.id.tvCalcNoiseLevel).contains("dB(A) ·") }
        // Moves the main looper's clock forward 30 minutes while the segment is being measured.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.MINUTES)
        click(calc, R.id.btnCalcNoiseMeasure)
        assertEquals(94.0, rows[2].text.toString().toDouble(), 0.5)
        // The segment's hours come from that clock, so 30 minutes becomes 0.5 h; the tone at 0.05
        // reads about 94 dB.
        assertEquals("0.5", rows[3].text.toString())
        assertEquals(app.getString(R.string.calc_noise_added, 2), text(calc, R.id.tvCalcNoiseStatus))
        // With two segments filled, the dose is computed at once.
        assertTrue(text(calc, R.id.tvCalcResult).startsWith("Dose = "))
    }

    // ─── 4–5. noise meter and its AI advice ───────────────────────────────

    @Test fun noiseMeterMeasuresTheMicrophoneWithItsCalibration() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        toneAtMicrophone(0.05)   // 94 dB full-scale reference, A-weighting ≈ 0 dB at 1 kHz
        val noise = openRow(siteTools(), R.id.listTools, app.getString(R.string.menu_noise_meter))
        // Each tap raises the calibration by 1 dB and stores it in the meter's preferences.
        repeat(3) { noise.findViewById<View>(R.id.btnCalPlus).performClick() }
        assertEquals("+3 dB", text(noise, R.id.tvCalValue))
        assertEquals(3, app.getSharedPreferences("noise_meter", Context.MODE_PRIVATE).getInt("calibration_db", 0))

        noise.findViewById<View>(R.id.btnNoiseToggle).performClick()
        // The average shows a dash or nothing until a reading has been taken.
        waitFor("a reading") { text(noise, R.id.tvNoiseAvg) != "—" && text(noise, R.id.tvNoiseAvg).isNotEmpty() }
        noise.findViewById<View>(R.id.btnNoiseToggle).performClick()
        val avg = text(noise, R.id.tvNoiseAvg).toDouble()
        // The same tone that reads about 94 dB in the calculator reads 97 here, so the +3 dB
        // calibration is added straight onto the level.
        assertEquals(97.0, avg, 0.5)
        assertEquals(app.getString(R.string.noise_band_high), text(noise, R.id.tvNoiseBand))
        assertEquals(app.getString(R.string.noise_start), text(noise, R.id.btnNoiseToggle))
    }

    @Test fun noiseMeterWithoutMicrophoneOrReadingSaysSo() {
        val noise = openRow(siteTools(), R.id.listTools, app.getString(R.string.menu_noise_meter))
        click(noise, R.id.btnNoiseAi)
        // Advice needs a finished reading; without one, only the status changes.
        assertEquals(app.getString(R.string.noise_ai_need_reading), text(noise, R.id.tvNoiseStatus))
        noise.findViewById<View>(R.id.btnNoiseToggle).performClick()
        val asked = shadowOf(noise).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // -1 is PackageManager.PERMISSION_DENIED, and the refusal is reported in the status line.
        noise.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        assertEquals(app.getString(R.string.noise_perm_denied), text(noise, R.id.tvNoiseStatus))
    }

    @Test fun noiseSessionGetsAiAdvice() {
        TestApp.signIn("officer@site.example", "secret-1")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        toneAtMicrophone(0.02)
        // When signed in, the tool list is opened directly rather than through demo Home.
        val noise = openRow(siteTools(signedIn = true), R.id.listTools, app.getString(R.string.menu_noise_meter))
        noise.findViewById<View>(R.id.btnNoiseToggle).performClick()
        waitFor("a reading") { text(noise, R.id.tvNoiseAvg).let { it != "—" && it.isNotEmpty() } }
        noise.findViewById<View>(R.id.btnNoiseToggle).performClick()
        noise.findViewById<EditText>(R.id.etNoiseNote).setText("Breaker on the east slab")
        click(noise, R.id.btnNoiseAi)
        val out = noise.findViewById<TextView>(R.id.tvNoiseAiResult)
        // The advice comes from the test server's AI; the test polls until the result view has
        // text.
        waitFor("the advice") { out.text.isNotEmpty() }
        assertTrue(out.text.toString(), out.text.startsWith("Noise measurement"))
        // The AI button is enabled again once the advice is in.
        assertTrue(noise.findViewById<View>(R.id.btnNoiseAi).isEnabled)
    }

    @Test fun noiseAdvicePromptCarriesTheSessionNumbers() {
        val p = NoisePrompts.advicePrompt(92.44, 101.06, NoiseBand.HIGH, 120.0, NoiseSource.BREAKER, 95.0, 110.0, "")
        // Each number is written with one decimal, rounded: 92.44 becomes 92.4 and 101.06 becomes
        // 101.1.
        assertTrue(p, p.contains("92.4") && p.contains("101.1") && p.contains("95.0") && p.contains("110.0"))
        // An empty note is written as none rather than left blank.
        assertTrue(p, p.contains("Officer's note: none."))
    }

    // ─── 6. lux meter ─────────────────────────────────────────────────────

    @Test fun luxMeterShowsTheSensorBandAndFreezesOnTap() {
        val noSensor = openRow(siteTools(), R.id.listTools, app.getString(R.string.menu_lux_meter))
        // Opened with no light sensor, the screen says so.
        assertEquals(app.getString(R.string.lux_no_sensor), text(noSensor, R.id.tvLuxStatus))

        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        shadowOf(sm).addSensor(light)
        // The sensor is added before a second screen opens, so that screen finds it and listens to
        // it.
        val lux = TestApp.follow(android.content.Intent(app, LuxActivity::class.java))
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(1234.6f)).build())
        // 1234.6 lux is rounded to a whole number and grouped as 1,235.
        assertEquals("1,235", text(lux, R.id.tvLuxValue))
        assertEquals(app.getString(R.string.lux_band_daylight), text(lux, R.id.tvLuxBand))
        lux.findViewById<View>(R.id.luxCard).performClick()
        // Tapping the card holds the reading and shows the held marker.
        assertEquals(View.VISIBLE, lux.findViewById<View>(R.id.tvLuxHeld).visibility)
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(40f)).build())
        // While the reading is held, a new reading of 40 lux leaves the shown value unchanged.
        assertEquals("1,235", text(lux, R.id.tvLuxValue))
        lux.findViewById<View>(R.id.luxCard).performClick()
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(40f)).build())
        // A second tap releases the hold, and the next reading of 40 lux is shown with its band.
        assertEquals(app.getString(R.string.lux_band_very_dark), text(lux, R.id.tvLuxBand))
    }

    // ─── 7. live wind ─────────────────────────────────────────────────────

    @Test fun windFetchesForTheFixCachesItAndFallsBackToTheCache() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wind = openRow(siteTools(), R.id.listTools, app.getString(R.string.menu_live_wind))
        // A GPS fix arrives at the screen's own location service.
        val lm = wind.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.2048; longitude = 55.2708; time = System.currentTimeMillis()
        })
        // The screen is passed to the wait, so a timeout shows what the screen displayed.
        waitFor("the live reading", wind) { text(wind, R.id.tvWindTime).startsWith("Live reading") }
        // The fetched reading is cached in the tool's preferences, and the shown speed is the
        // cached km/h rounded to a whole number.
        val cached = WindCacheCodec.decode(app.getSharedPreferences("wind_tool", Context.MODE_PRIVATE).getString("last_reading", null))
        assertNotNull(cached)
        assertEquals(Math.round(cached!!.speedKmh).toString(), text(wind, R.id.tvWindSpeed))
        assertEquals(View.VISIBLE, wind.findViewById<View>(R.id.tvWindBand).visibility)

        // The host is out of reach: Refresh shows the cached reading as the last one.
        server.stop(0)
        click(wind, R.id.btnWindRefresh)
        waitFor("the fallback") { text(wind, R.id.tvWindTime).startsWith("Last reading") }
        // With a cached reading to show, the status line stays hidden.
        assertEquals(View.GONE, wind.findViewById<View>(R.id.tvWindStatus).visibility)
        // A new server is started so that the @After step has one to stop.
        server = TestApp.startServer()
    }

    // ─── 8–10. photo measure tools ────────────────────────────────────────

    /** A site photo of [w]×[h] in grey-blue, as a JPEG file. */
    private fun jpeg(name: String, w: Int = 320, h: Int = 240): File {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        // The top half is one colour and the bottom half another, so the photo is not a single
        // flat colour.
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, if (y < h / 2) 0x8FA8C0 else 0x6A6A60)
        // Written to the app's cache directory, where the screens under test can read it.
        return File(app.cacheDir, name).also { ImageIO.write(img, "jpg", it) }
    }

    private fun measure(title: Int): Activity {
        // The measure tools call the AI, so they are opened signed in.
        TestApp.signIn("officer@site.example", "secret-1")
        return openRow(siteTools(signedIn = true), R.id.listTools, app.getString(title))
    }

    private fun waitResult(m: Activity) =
        waitFor("the AI result") { m.findViewById<View>(R.id.llMeasureResult).visibility == View.VISIBLE }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scaffoldHeightFromACameraPhoto() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val m = measure(R.string.menu_scaffold_height)
        assertEquals(app.getString(R.string.menu_scaffold_height), text(m, R.id.tvMeasureTitle))
        click(m, R.id.btnMeasureTake)
        // The measure screen asks the app's own camera screen for a photo, expecting a result.
        val toCamera = shadowOf(m).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, toCamera.intent.component!!.className)
        // The camera screen asks the phone's camera app for a picture; it answers with a JPEG.
        val cam = Robolectric.buildActivity(CameraActivity::class.java, toCamera.intent).setup().get()
        val capture = shadowOf(cam).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)!!
        // A camera app would write the picture to the EXTRA_OUTPUT uri; the test writes the JPEG
        // to the file in the cache's camera folder named by the uri's last segment.
        val shot = File(File(cam.cacheDir, "camera"), out.lastPathSegment!!)
        jpeg("shot.jpg").copyTo(shot, overwrite = true)
        // A success with no data intent, as a camera app returns when it has written to
        // EXTRA_OUTPUT.
        shadowOf(cam).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertTrue(cam.isFinishing)
        // The camera screen finishes and returns the file's path under photo_path.
        assertEquals(shot.absolutePath, shadowOf(cam).resultIntent.getStringExtra("photo_path"))
        // The camera screen's result is passed back to the measure screen by hand, which completes
        // the round trip.
        shadowOf(m).receiveResult(toCamera.intent, shadowOf(cam).resultCode, shadowOf(cam).resultIntent)

        waitResult(m)
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.ivMeasurePhoto).visibility)
        // The stand-in AI sees no platform in a photo, so it gives no range and the screen says so.
        assertEquals(app.getString(R.string.measure_cannot_height), text(m, R.id.tvMeasureHeadline))
        assertEquals(View.GONE, m.findViewById<View>(R.id.tvMeasureVerdict).visibility)
        // The limits line shows the fixed photo-limits text.
        assertEquals(MeasureLabels.PHOTO_LIMITS, text(m, R.id.tvMeasureLimits))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun excavationDepthFromTheGalleryRefusesAFileThatIsNoPhoto() {
        val m = measure(R.string.menu_excavation_depth)
        fun pick(f: File) {
            click(m, R.id.btnMeasurePick)
            val get = shadowOf(m).nextStartedActivityForResult
            assertEquals(android.content.Intent.ACTION_GET_CONTENT, get.intent.action)
            // The picked file comes back as a file uri in the result's data.
            shadowOf(m).receiveResult(get.intent, Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(f)))
        }
        pick(File(app.cacheDir, "notes.txt").apply { writeText("not a photo") })
        waitFor("the refusal") { text(m, R.id.tvMeasureStatus) == app.getString(R.string.measure_photo_unreadable) }
        pick(jpeg("trench.jpg"))
        waitResult(m)
        assertEquals(app.getString(R.string.measure_cannot_depth), text(m, R.id.tvMeasureHeadline))
        assertEquals(View.GONE, m.findViewById<View>(R.id.tvMeasureStatus).visibility)
        // For depth, the status and limits lines are both hidden, unlike the height case, where
        // the limits are shown.
        assertEquals(View.GONE, m.findViewById<View>(R.id.tvMeasureLimits).visibility)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scaffoldCheckFromAPhoto() {
        val m = measure(R.string.menu_scaffold_check)
        click(m, R.id.btnMeasureTake)
        val toCamera = shadowOf(m).nextStartedActivityForResult
        // The camera round trip is skipped: the result carries photo_path directly, as the camera
        // screen returns it.
        shadowOf(m).receiveResult(toCamera.intent, Activity.RESULT_OK,
            android.content.Intent().putExtra("photo_path", jpeg("tower.jpg").absolutePath))
        waitResult(m)
        // No catalogue type is matched by the stand-in, and every component is left as can't tell.
        assertEquals(app.getString(R.string.measure_check_type_unknown), text(m, R.id.tvMeasureHeadline))
        // The counts are zero and zero out of every checklist item, since none was judged.
        assertEquals(app.getString(R.string.measure_check_counts, 0, 0, ScaffoldChecklist.ITEMS.size), text(m, R.id.tvMeasureVerdict))
        val items = texts(m.findViewById(R.id.llMeasureItems))
        // Every checklist item is listed in checklist order, each marked as can't tell.
        assertEquals(ScaffoldChecklist.ITEMS.map { app.getString(R.string.measure_item_cant_tell, it.name) }, items)
    }

    @Test fun measureRepliesAreReadAndJudgedAgainstTheLine() {
        // The JSON follows some leading prose, so the parser has to find the object inside the
        // text.
        val e = MeasureParse.parseMeasure("Here: {\"canMeasure\": true, \"estimateM\": 3.0, \"lowM\": 2.4, \"highM\": 1.6, " +
            "\"reference\": \"one lift of 2 m\", \"items\": {\"guardrails\": \"missing\", \"base\": \" OK \"}}", ScaffoldChecklist.ITEMS)
        // lowM 2.4 and highM 1.6 are swapped into the range 1.6–2.4, and the estimate of 3.0,
        // which lies outside it, is clamped to 2.4.
        assertEquals(listOf(1.6, 2.4, 2.4), listOf(e.lowM, e.highM, e.estimateM))
        assertEquals(ItemStatus.MISSING, e.items["guardrails"])
        // Item statuses are matched with surrounding spaces trimmed and case ignored, so " OK "
        // reads as OK.
        assertEquals(ItemStatus.OK, e.items["base"])
        // A checklist item missing from the reply counts as can't tell.
        assertEquals(ItemStatus.CANT_TELL, e.items["ledgers"])
        assertEquals(MeasureVerdict.BORDERLINE, MeasureJudge.judge(e.lowM, e.highM, MeasureJudge.SCAFFOLD_THRESHOLD_M))
        assertEquals(MeasureVerdict.ABOVE, MeasureJudge.judge(1.3, 1.9, MeasureJudge.EXCAVATION_THRESHOLD_M))
        assertEquals(MeasureVerdict.BELOW, MeasureJudge.judge(0.9, 1.2, MeasureJudge.EXCAVATION_THRESHOLD_M))
        // A range without its reference, or a canMeasure that is not a JSON true, cannot be used.
        assertFalse(MeasureParse.parseMeasure("{\"canMeasure\": true, \"estimateM\": 2, \"lowM\": 1, \"highM\": 3, \"reference\": \" \"}", ScaffoldChecklist.ITEMS).canMeasure)
        assertFalse(MeasureParse.parseMeasure("{\"canMeasure\": \"true\", \"estimateM\": 2, \"lowM\": 1, \"highM\": 3, \"reference\": \"door\"}", ScaffoldChecklist.ITEMS).canMeasure)
        // An empty typeId is read as unknown.
        assertEquals("unknown", MeasureParse.parseScaffoldCheck("{\"typeId\": \"\", \"items\": {}}").typeId)
    }

    // ─── 12. site location map ────────────────────────────────────────────

    @Test fun siteLocationOpensTheMapWhenNoBrowserTakesIt() {
        DemoMode.setOn(app, true)
        val store = App.store(app)
        // The demo project is given a location and saved before Home opens.
        store.projects.single().apply { geoLat = 25.2048; geoLng = 55.2708 }
        store.save()
        val home = TestApp.follow(TestApp.launcher())
        // No browser on this host: the Custom Tab cannot start, so the app's own map opens.
        shadowOf(app).checkActivities(true)
        click(home, R.id.wxLocBox)
        val map = TestApp.next()!!
        assertEquals(MapActivity::class.java, map.javaClass)
        assertEquals("Demo location", text(map, R.id.mapTitle))
        waitFor("the tiles") { map.findViewById<View>(R.id.mapGrid).visibility == View.VISIBLE }
        // Nine tiles fill the grid once it loads, and the pin is shown over them.
        assertEquals(9, map.findViewById<ViewGroup>(R.id.mapGrid).childCount)
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.mapPin).visibility)
    }

    @Test fun mapWithoutTilesOffersARetry() {
        // The tile host is down when the map opens and back when the error is tapped.
        val port = java.net.ServerSocket(0).use { it.localPort }
        // The API hosts, tiles included, are pointed at the dead port.
        System.setProperty(ApiHosts.PROPERTY, "http://127.0.0.1:$port")
        val map = TestApp.follow(MapActivity.intent(app, "", 51.5, -0.12))
        waitFor("the error") { map.findViewById<View>(R.id.mapError).visibility == View.VISIBLE }
        // With an empty title, the coordinates are shown with five decimals and hemisphere
        // letters, so the negative longitude becomes W.
        assertEquals("51.50000° N, 0.12000° W", text(map, R.id.mapTitle))
        // The test server now listens on the same port, so the retry reaches it.
        val back = StandInServer.start(port)
        try {
            click(map, R.id.mapError)
            waitFor("the tiles") { map.findViewById<View>(R.id.mapGrid).visibility == View.VISIBLE }
        } finally { back.stop(0) }
        click(map, R.id.btnOpenGoogleMaps)
        val maps = shadowOf(app).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, maps.action)
        // Opening in Google Maps sends a view intent carrying the URL built by HomeDetails.
        assertEquals(HomeDetails.googleMapsUrl(51.5, -0.12), maps.dataString)
    }

    // ─── 11. scaffolding catalogue ────────────────────────────────────────

    @Test fun scaffoldCatalogueOpensATypeAndAComponent() {
        val host = TestApp.follow(android.content.Intent(app, SiteToolsActivity::class.java))
        // The menu handler reports the scaffolding item as handled and starts the catalogue.
        assertTrue(AppMenu.handle(host, AppMenu.ID_SCAFFOLDING))
        val cat = TestApp.next()!!
        assertEquals(ScaffoldActivity::class.java, cat.javaClass)
        // The catalogue is loaded here to compare against what the screens show.
        val data = ScaffoldImages.loadCatalog(app)!!
        val type = data.types[1]
        val entry = openRow(cat, R.id.lvScaffold, type.name)
        assertEquals(type.name, text(entry, R.id.tvEntryName))
        // Key points are shown as bullet lines, each starting with a bullet and two spaces.
        assertTrue(text(entry, R.id.tvEntryKeyPoints).startsWith("•  " + type.keyPoints.first()))
        assertEquals(type.standard, text(entry, R.id.tvEntryStandard))

        click(cat, R.id.btnTabComponents)
        val comp = data.components.last()
        val cEntry = openRow(cat, R.id.lvScaffold, comp.name)
        assertEquals(comp.easy, text(cEntry, R.id.tvEntryEasy))
        // Component entries hide the standard line that type entries show.
        assertEquals(View.GONE, cEntry.findViewById<View>(R.id.tvEntryStandard).visibility)

        click(cat, R.id.btnScaffoldBooks)
        val books = shadowOf(app).nextStartedActivity
        assertEquals(KnowledgeActivity::class.java.name, books.component!!.className)
        // The books button opens the knowledge screen at its scaffolding section.
        assertEquals("scaffolding", books.getStringExtra("knowledge_section"))
    }

    @Test fun scaffoldEntryThatIsNotInTheCatalogueCloses() {
        val e = TestApp.follow(android.content.Intent(app, ScaffoldEntryActivity::class.java)
            .putExtra("scaffold_kind", "type").putExtra("scaffold_id", "no-such-type"))
        // An id the catalogue lacks makes the entry screen finish straight away.
        assertTrue(e.isFinishing)
    }

    // ─── 13. safety slogans ───────────────────────────────────────────────

    @Test fun slogansAddPickAndDeleteOwn() {
        val sl = openRow(siteTools(), R.id.listTools, app.getString(R.string.slogans_title))
        fun addSlogan(t: String) {
            click(sl, R.id.btnAddSlogan)
            // The latest dialog's custom view is the text box itself.
            val d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
            (shadowOf(d).view as EditText).setText(t)
            d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        addSlogan("   ")
        // Text made only of spaces is refused with a toast, and nothing is stored.
        assertEquals(app.getString(R.string.slogan_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        addSlogan("Clip on before you step out")
        addSlogan("Ask before you lift")
        val store = App.store(app)
        // Own slogans are stored in the order they were added.
        assertEquals(listOf("Clip on before you step out", "Ask before you lift"), store.customSlogans.map { it.text })

        val lv = sl.findViewById<ListView>(R.id.lvSlogans)
        // The rows are rebuilt here from the same entries the list shows, to find the row's
        // position and id.
        val rows = SafetySlogans.entries(store.customSloganPairs())
        val mine = rows.indexOfFirst { it.second == "Ask before you lift" }
        // Tapping a row selects its slogan, and the selection is kept in the app preferences.
        lv.performItemClick(null, mine, mine.toLong())
        assertTrue(rows[mine].first in SafetySlogans.selectedIds(App.prefs(app), store.customSloganPairs()))

        // The row view is built fresh to reach its delete button, whose click still acts on that
        // slogan.
        val row = lv.adapter.getView(mine, null, lv)
        row.findViewById<View>(R.id.btnSloganDelete).performClick()
        (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog)
            .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The delete takes effect only after it is confirmed in a dialog.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Clip on before you step out"), store.customSlogans.map { it.text })
        // Deleting an own slogan also drops it from the selection.
        assertFalse(rows[mine].first in SafetySlogans.selectedIds(App.prefs(app), store.customSloganPairs()))
    }
}
