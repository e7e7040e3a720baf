/*
 * Edits a working copy of one meeting and writes it back to the store only through persist, which
 * first reads the form fields into that copy. Recording writes an AAC file named after the meeting
 * id and stores its relative path once the file holds data. Writing minutes persists, picks an
 * action from MinutesFlow, and runs the AI calls on a background thread. It then merges the new
 * points and persists again on the UI thread. Sharing and deleting work on the same meeting
 * object, so points, transcript and audio path all travel with it.
 */
package com.ralterel.app

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Calendar
import java.util.Locale

/**
 * One meeting of the Companion list: opened with [EXTRA_MEETING_ID], or with no id for a new
 * meeting on the active project.
 *
 * Title, kind (client or internal), date, time, place and attendees; discussion points and
 * actions (owner, due date, done); a recording of the meeting. "Write minutes" follows
 * [MinutesFlow]: a recording is transcribed and written up by the AI, notes alone are written up
 * from the points, and only points not already listed are added. The minutes can be shared as
 * text ([MeetingLogic.minutesText]).
 */
class MeetingActivity : BaseActivity() {

    /**
     * REQ_MIC links the microphone permission answer in onRequestPermissionsResult back to
     * startRecording.
     */
    companion object {
        const val EXTRA_MEETING_ID = "meeting_id"
        private const val REQ_MIC = 43
    }

    /**
     * Fetched from App on each access rather than held in a field.
     */
    private val store get() = App.store(this)
    /**
     * Working copy shown on screen; only persist pushes it to the store.
     */
    private lateinit var meeting: Meeting
    /** False until the meeting has been stored once. */
    private var stored = false
    /**
     * Non-null exactly while a recording runs; the record button, showAudio, onDestroy and delete
     * all branch on it.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Due date for the point being composed, as yyyy-MM-dd or empty. addPoint uses it only for
     * actions and then clears it.
     */
    private var pointDue = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting)
        ThemeManager.applyHeader(this, findViewById(R.id.meetingHeader))

        // An id that matches no stored meeting is treated the same as no id and gives a new
        // meeting.
        val existing = intent.getStringExtra(EXTRA_MEETING_ID)?.let { id -> store.meetings.firstOrNull { it.id == id } }
        stored = existing != null
        // Points are copied one by one, so ticking an action's done box changes the copy and not
        // the stored objects until persist. A new meeting takes the active project's id, or an
        // empty id if that lookup throws or finds nothing.
        meeting = existing?.copy(points = existing.points.map { it.copy() }.toMutableList())
            ?: Meeting(projectId = runCatching { App.activeProject(this)?.id }.getOrNull().orEmpty())

        findViewById<EditText>(R.id.etMeetingTitle).setText(meeting.title)
        // Any kind other than CLIENT shows as internal, and persist then saves it as INTERNAL.
        findViewById<RadioGroup>(R.id.rgMeetingKind).check(
            if (meeting.kind == MeetingKinds.CLIENT) R.id.rbMeetingClient else R.id.rbMeetingInternal)
        findViewById<EditText>(R.id.etMeetingLocation).setText(meeting.location)
        findViewById<EditText>(R.id.etMeetingAttendees).setText(meeting.attendees)
        findViewById<Button>(R.id.btnMeetingDate).setOnClickListener {
            pickDate { meeting.date = it; showWhen() }
        }
        findViewById<Button>(R.id.btnMeetingTime).setOnClickListener {
            val c = Calendar.getInstance()
            // The picker opens at the current time, not the stored one, and saves 24-hour HH:mm;
            // hour 9 and minute 5 become 09:05.
            TimePickerDialog(this, { _, h, min -> meeting.time = "%02d:%02d".format(h, min); showWhen() },
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
        }
        findViewById<Button>(R.id.btnMeetingDue).setOnClickListener {
            pickDate { pointDue = it; showDue() }
        }
        // The owner and due-date inputs are visible only while the point is marked as an action.
        findViewById<CheckBox>(R.id.cbMeetingAction).setOnCheckedChangeListener { _, on ->
            findViewById<View>(R.id.meetingActionBox).visibility = if (on) View.VISIBLE else View.GONE
        }
        findViewById<Button>(R.id.btnMeetingAddPoint).setOnClickListener { addPoint() }
        findViewById<Button>(R.id.btnMeetingRecord).setOnClickListener { if (recorder == null) startRecording() else stopRecording() }
        findViewById<Button>(R.id.btnMeetingMinutes).setOnClickListener { writeMinutes() }
        findViewById<Button>(R.id.btnMeetingShare).setOnClickListener { share() }
        // Form edits reach the store only through persist, which this button, a finished
        // recording, writing minutes and sharing each call.
        findViewById<Button>(R.id.btnMeetingSave).setOnClickListener { persist(); finish() }
        findViewById<Button>(R.id.btnMeetingDelete).apply {
            // Visibility is set once here, so a new meeting stored during this visit still hides
            // delete until the screen is reopened.
            visibility = if (stored) View.VISIBLE else View.GONE
            setOnClickListener { confirmDelete() }
        }
        // First render of date, time, due label, audio state and points from the loaded meeting.
        showWhen(); showDue(); showAudio(); showPoints()
    }

    /** A recording never outlives the screen; it goes on while the phone is locked. */
    override fun onDestroy() {
        // Stopping here closes the file and, if the file holds data, persists the meeting with its
        // audio path.
        if (recorder != null) stopRecording()
        super.onDestroy()
    }

    /** Reads the form into [meeting] and stores it. */
    private fun persist() {
        // Text fields are trimmed before they are stored.
        meeting.title = findViewById<EditText>(R.id.etMeetingTitle).text.toString().trim()
        meeting.kind = if (findViewById<RadioGroup>(R.id.rgMeetingKind).checkedRadioButtonId == R.id.rbMeetingClient)
            MeetingKinds.CLIENT else MeetingKinds.INTERNAL
        meeting.location = findViewById<EditText>(R.id.etMeetingLocation).text.toString().trim()
        meeting.attendees = findViewById<EditText>(R.id.etMeetingAttendees).text.toString().trim()
        store.upsertMeeting(meeting)
        stored = true
    }

    private fun pickDate(onPick: (String) -> Unit) {
        val c = Calendar.getInstance()
        // Calendar months start at 0, so m + 1 gives the real month; month 2 from the picker
        // becomes 03 in the yyyy-MM-dd result.
        DatePickerDialog(this, { _, y, m, d -> onPick("%04d-%02d-%02d".format(y, m + 1, d)) },
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun showWhen() {
        // An unset date or time shows placeholder text instead of an empty button.
        findViewById<Button>(R.id.btnMeetingDate).text = meeting.date.ifEmpty { getString(R.string.lay_set_date) }
        findViewById<Button>(R.id.btnMeetingTime).text = meeting.time.ifEmpty { getString(R.string.lay_time) }
    }

    private fun showDue() {
        findViewById<Button>(R.id.btnMeetingDue).text =
            if (pointDue.isEmpty()) getString(R.string.meeting_due) else getString(R.string.meeting_due_on, pointDue)
    }

    // ---------------- points -------------------------------------------------------

    private fun addPoint() {
        val et = findViewById<EditText>(R.id.etMeetingPoint)
        val text = et.text.toString().trim()
        // Blank text adds nothing and leaves the form as it was.
        if (text.isEmpty()) return
        val cb = findViewById<CheckBox>(R.id.cbMeetingAction)
        val owner = findViewById<EditText>(R.id.etMeetingOwner)
        // Owner and due date are kept only for actions; plain points store empty strings for both.
        meeting.points.add(MeetingPoint(text = text, isAction = cb.isChecked,
            owner = if (cb.isChecked) owner.text.toString().trim() else "",
            dueDate = if (cb.isChecked) pointDue else ""))
        // Resets the composer, including the action tick and the due date, so the next point
        // starts clean.
        et.setText(""); owner.setText(""); cb.isChecked = false; pointDue = ""; showDue()
        showPoints()
    }

    private fun showPoints() {
        val box = findViewById<LinearLayout>(R.id.meetingPoints)
        box.removeAllViews()
        findViewById<TextView>(R.id.tvMeetingNoPoints).visibility = if (meeting.points.isEmpty()) View.VISIBLE else View.GONE
        // Rows are rebuilt from scratch on each call. Numbering starts at 1, and an action reads
        // as "2. text — owner (due label)".
        meeting.points.forEachIndexed { i, p ->
            val label = buildString {
                append(i + 1).append(". ").append(p.text)
                if (p.isAction) {
                    if (p.owner.isNotBlank()) append(" — ").append(p.owner)
                    if (p.dueDate.isNotBlank()) append(" (").append(getString(R.string.meeting_due_on, p.dueDate)).append(")")
                }
            }
            // Actions can be ticked off; plain points are text. A long press removes either.
            val row: TextView = if (p.isAction) CheckBox(this).apply {
                isChecked = p.done
                // Ticking changes only the point in memory; it is stored on the next persist.
                setOnCheckedChangeListener { _, on -> p.done = on }
            } else TextView(this).apply { setPadding(0, 8, 0, 8) }
            row.text = label
            row.setTextColor(getColor(R.color.text_primary))
            row.setOnLongClickListener { confirmRemovePoint(p); true }
            box.addView(row)
        }
    }

    /**
     * Shows the point's own text as the message, then removes the point and redraws the list on
     * confirm.
     */
    private fun confirmRemovePoint(p: MeetingPoint) {
        AlertDialog.Builder(this)
            .setMessage(p.text)
            .setPositiveButton(R.string.meeting_remove_point) { _, _ -> meeting.points.remove(p); showPoints() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ---------------- recording --------------------------------------------------------

    private fun audioFile(): File = File(store.meetingsDir(), "${meeting.id}.m4a")

    private fun startRecording() {
        // Without microphone permission it asks and returns; a grant brings control back here
        // through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC); return
        }
        // AAC in an MP4 box: the type the transcription upload declares.
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
        // Any throw in setup, prepare or start counts as failure. The recorder is released, a
        // message is shown, and recorder stays null.
        val ok = runCatching {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Every recording of this meeting uses the same path, named by the meeting id.
            r.setOutputFile(audioFile().absolutePath)
            r.prepare()
            r.start()
        }.isSuccess
        if (!ok) {
            runCatching { r.release() }
            Toast.makeText(this, R.string.meeting_record_failed, Toast.LENGTH_LONG).show(); return
        }
        // Set only after start succeeded, so a non-null recorder always means a live recording.
        recorder = r
        findViewById<Button>(R.id.btnMeetingRecord).setText(R.string.meeting_stop)
        findViewById<TextView>(R.id.tvMeetingAudio).setText(R.string.meeting_recording)
    }

    private fun stopRecording() {
        // recorder is cleared before stopping, so a second call from onDestroy or delete returns
        // at once.
        val r = recorder ?: return
        recorder = null
        // stop throws when nothing usable was captured, so its result decides whether the file is
        // kept; release runs either way.
        val ok = runCatching { r.stop() }.isSuccess
        runCatching { r.release() }
        findViewById<Button>(R.id.btnMeetingRecord).setText(R.string.meeting_record)
        // Stores the path relative to the store, such as meetings/<id>.m4a, and only for a
        // non-empty file.
        if (ok && audioFile().length() > 0) {
            meeting.audioRel = "meetings/${audioFile().name}"
            // The recording is kept with the meeting straight away.
            persist()
        } else Toast.makeText(this, R.string.meeting_record_failed, Toast.LENGTH_LONG).show()
        // Runs after recorder is cleared, since showAudio does nothing while a recording is live.
        showAudio()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; a denial leaves the screen unchanged and shows no
        // message.
        if (requestCode == REQ_MIC && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startRecording()
    }

    /**
     * A recording counts only if a path is set and the file it points to exists and holds data.
     */
    private fun hasAudio() = meeting.audioRel.isNotBlank() && store.meetingAudioFile(meeting).let { it.exists() && it.length() > 0 }

    private fun showAudio() {
        // During a recording, the status line keeps the recording message set by startRecording.
        if (recorder != null) return
        findViewById<TextView>(R.id.tvMeetingAudio).text = getString(
            if (hasAudio()) R.string.meeting_has_recording else R.string.meeting_no_recording)
        findViewById<TextView>(R.id.tvMeetingTranscript).apply {
            text = meeting.transcript
            visibility = if (meeting.transcript.isBlank()) View.GONE else View.VISIBLE
        }
    }

    // ---------------- minutes ------------------------------------------------------------

    private fun kindLabel(kind: String) =
        getString(if (kind == MeetingKinds.CLIENT) R.string.comp_kind_client else R.string.comp_kind_internal)

    /**
     * Persists first so the AI works from the current form. MinutesFlow then chooses between
     * transcribing the audio, writing from the points, or refusing.
     */
    private fun writeMinutes() {
        persist()
        val action = MinutesFlow.decide(hasAudio(), meeting.points.isNotEmpty())
        if (action == MinutesFlow.Action.BLOCKED) {
            Toast.makeText(this, R.string.meeting_nothing_to_write, Toast.LENGTH_LONG).show(); return
        }
        val btn = findViewById<Button>(R.id.btnMeetingMinutes)
        val status = findViewById<TextView>(R.id.tvMeetingAiStatus)
        // The button stays disabled until the result arrives, so this button has only one run in
        // flight at a time.
        btn.isEnabled = false
        status.setText(if (action == MinutesFlow.Action.TRANSCRIBE) R.string.meeting_listening else R.string.meeting_writing)
        val ai = AiClient(App.token(this).orEmpty())
        // Everything the worker needs is read here on the UI thread, including resource labels and
        // the date, so the thread touches no views.
        val m = meeting
        val title = m.title
        val kind = kindLabel(m.kind)
        val audio = store.meetingAudioFile(m)
        val today = LocalDate.now()
        // With audio, a transcription error becomes the result directly, while a transcript goes
        // on to the minutes call. Without audio, the points are sent as source text. The weekday
        // is passed in English whatever the device language.
        Thread {
            var transcript: String? = null
            val result: AiClient.Result<List<MeetingPoint>> = if (action == MinutesFlow.Action.TRANSCRIBE) {
                when (val t = ai.transcribeMeeting(audio)) {
                    is AiClient.Result.Ok -> {
                        transcript = t.value
                        ai.writeMinutes(t.value, title, kind, today.toString(),
                            today.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH))
                    }
                    is AiClient.Result.Err -> t
                }
            } else ai.writeMinutes(MinutesFlow.pointsAsSource(m.points), title, kind, today.toString(),
                today.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH))
            runOnUiThread {
                // If the screen is gone, the result is dropped, including any transcript.
                if (isDestroyed) return@runOnUiThread
                btn.isEnabled = true
                // The transcript is kept even when writing the minutes failed, and the error
                // branch persists it.
                transcript?.let { meeting.transcript = it }
                when (result) {
                    is AiClient.Result.Ok -> {
                        // Only the points mergeNew returns are appended, and their count is
                        // reported; 3 returned points give a status of 3 added.
                        val added = MinutesFlow.mergeNew(meeting.points, result.value)
                        meeting.points.addAll(added)
                        status.text = getString(R.string.meeting_points_added, added.size)
                        persist()
                        showPoints()
                    }
                    is AiClient.Result.Err -> {
                        status.text = result.message
                        if (transcript != null) persist()
                    }
                }
                // Refreshes the transcript view, since the transcript may have just changed.
                showAudio()
            }
        }.start()
    }

    private fun share() {
        // Persists first so the shared text matches the form.
        persist()
        // A missing project gives an empty project name rather than failing.
        val projectName = store.project(meeting.projectId)?.name.orEmpty()
        val labels = MeetingLogic.MinutesLabels(
            untitled = getString(R.string.comp_untitled),
            meeting = getString(R.string.meeting_label),
            client = getString(R.string.comp_kind_client),
            internal_ = getString(R.string.comp_kind_internal),
            location = getString(R.string.meeting_location),
            attendees = getString(R.string.meeting_attendees),
            points = getString(R.string.meeting_points),
            actions = getString(R.string.meeting_actions),
            by = getString(R.string.meeting_by),
        )
        val text = MeetingLogic.minutesText(meeting, projectName, labels)
        // The subject falls back to the untitled label when the title is blank.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, meeting.title.ifBlank { labels.untitled })
            .putExtra(Intent.EXTRA_TEXT, text), getString(R.string.lay_share)))
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle(R.string.meeting_delete_title)
            .setPositiveButton(R.string.delete) { _, _ ->
                if (recorder != null) stopRecording()
                // Any running recording is stopped first, and that stop may persist the meeting,
                // so the delete has to come after it.
                store.deleteMeeting(meeting.id)
                finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
