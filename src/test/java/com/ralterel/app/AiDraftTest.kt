/*
 * Exercises the AI client against a local HTTP server that is started fresh for each test:
 * drafting an observation from a photo, transcribing a meeting recording, writing minutes from a
 * transcript, flattening action points, and refusing a blocked account. start() points ApiHosts at
 * the server through a system property, initialises auth, clears the shared blocked flag and signs
 * in a newly created user, so the client has an ID token. stop() clears the property and shuts the
 * server. Network-bound calls go through offMain, while the blocked case calls the client directly
 * on the test thread.
 */
package com.ralterel.app

import android.app.Application
import com.google.firebase.auth.FirebaseAuth
import com.ralterel.app.standin.StandInServer
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** AI drafting through the shared server AI (no Replicate token), against the local stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiDraftTest {

    /**
     * Robolectric's application instance, used for filesDir and for auth initialisation.
     */
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer

    @Before fun start() {
        // Port 0 lets the OS pick a free port, and baseOf then yields the address actually bound,
        // so repeated runs cannot clash on a fixed port.
        server = StandInServer.start(0)
        // The property has to be set before any AiClient makes a request; stop() clears it so the
        // address does not carry over into later tests.
        System.setProperty(ApiHosts.PROPERTY, StandInServer.baseOf(server))
        AuthService.ensureInit(ctx)
        // knownBlocked is shared static state, and blockedAccountGetsNoAi sets it to true, so each
        // test resets it here.
        AccountSession.knownBlocked = false
        val made = FirebaseAuth.getInstance().createUserWithEmailAndPassword("officer@site.example", "secret-1")
        // Fails setup at once if account creation has not completed by the time the task is
        // returned.
        assertTrue(made.isSuccessful)
    }

    @After fun stop() {
        System.clearProperty(ApiHosts.PROPERTY)
        server.stop(0)
    }

    private fun photo(): File {
        // A 64×48 image of one flat colour: only a valid JPEG file is needed, not meaningful
        // content.
        val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 48) img.setRGB(x, y, 0x808890)
        // The fixed name means each call overwrites the previous photo in filesDir.
        return File(ctx.filesDir, "site.jpg").also { ImageIO.write(img, "jpg", it) }
    }

    /** The client blocks on the ID token and the network, so like the screens it runs off the main thread. */
    private fun <T> offMain(block: () -> T): T {
        var out: T? = null
        // join() makes the test thread wait, so out has been assigned before it is read; an
        // exception thrown by block is raised on the worker thread, not on the test thread.
        Thread { out = block() }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST") return out as T
    }

    @Test fun observationDraftRoundTripsAndIsParsed() {
        val r = offMain { AiClient("").draftObservation(photo()) }
        // The cast also serves as the success check, because an Err result fails here with a
        // ClassCastException.
        val draft = (r as AiClient.Result.Ok).value
        assertTrue(draft.observation, draft.observation.startsWith("During site inspection, it was observed that"))
        // The parsed fields must each fall inside the app's fixed vocabulary lists.
        assertTrue(draft.element in Vocab.ELEMENTS)
        assertTrue(draft.risk in Vocab.RISKS)
        assertTrue(draft.findingType in Vocab.FINDING_TYPES)
    }

    @Test fun meetingRecordingIsSentAndNotesBecomeMinutesWithOwnToken() {
        // 4096 bytes of a repeating 0–255 pattern; the content only has to be a non-empty file to
        // send.
        val audio = File(ctx.filesDir, "meeting.m4a").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val ai = AiClient("r8_own_token")
        // This host has no speech model: the transcription's failure is what the app shows.
        val heard = offMain { ai.transcribeMeeting(audio) }
        // Only the prefix is fixed, so any failure detail the server returns may follow it.
        assertTrue((heard as AiClient.Result.Err).message.startsWith("Transcription failed: "))
        val transcript = "Scaffold on level 3 is tagged and inspected. Edge protection on the east slab is complete."
        // The minutes come from a literal transcript rather than from the failed transcription, so
        // this step is tested on its own.
        val minutes = offMain { ai.writeMinutes(transcript, "Site meeting", "Internal", "2025-01-06", "Monday") }
        val points = (minutes as AiClient.Result.Ok).value
        // The transcript only states completed work, so every point must be a non-action with
        // non-blank text.
        assertTrue(points.isNotEmpty() && points.all { it.text.isNotBlank() && !it.isAction })
    }

    @Test fun actionPointsReachTheMinutesWithOwnerAndDueApart() {
        // A single action point is flattened into one line whose ACTION, OWNER and DUE fields are
        // separated by " | ".
        val source = MinutesFlow.pointsAsSource(listOf(MeetingPoint(text = "Fix barrier", isAction = true, owner = "Sam", dueDate = "2025-01-10")))
        assertEquals("ACTION: Fix barrier | OWNER: Sam | DUE: 2025-01-10", source)
    }

    @Test fun blockedAccountGetsNoAi() {
        AccountSession.knownBlocked = true
        // Setup has already signed in, so the refusal can only come from the blocked flag set just
        // above.
        val r = AiClient("").draftObservation(photo())
        assertEquals("This account is blocked. Please contact the administrator.", (r as AiClient.Result.Err).message)
    }
}
