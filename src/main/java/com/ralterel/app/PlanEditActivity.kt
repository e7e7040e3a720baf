/*
 * Edits one plan: either a stored plan found by the id in the launching intent, or a new plan
 * created for the active project with today's date. onCreate copies the plan's fields into the
 * sel* working fields and builds the three chip rows and three picker buttons. Taps and dialogs
 * only update those fields and repaint or relabel their control. The plan itself changes only in
 * collect, which save and done call before upsertPlan and a reminder reschedule; delete cancels
 * the plan's reminder, removes it and reschedules the rest.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import java.util.Locale

/**
 * 計画編集画面。新規作成（EXTRA_PLAN_ID なし）と編集（あり）を兼ねる。
 * タイトル・種別・日付・時刻・事前通知日数・繰り返し・所属PJ・メモを編集し、
 * 保存でストアへ書き込み、完了で即時完了、削除で通知を取り消して削除する。
 */
class PlanEditActivity : BaseActivity() {

    companion object {
        /**
         * Intent key for the id of the plan to edit; when it is absent, or no stored plan has that
         * id, the screen creates a new plan.
         */
        const val EXTRA_PLAN_ID = "plan_id"
    }

    /**
     * Set once in onCreate and written only by collect, so edits stay in the sel* fields until
     * save or done.
     */
    private lateinit var plan: PlanItem
    /**
     * True when no stored plan matched; it picks the heading text and hides the delete button.
     */
    private var isNew = false

    private var selType = "other"
    private var selRemind = 1
    private var selRepeat = "none"
    private var selProjectId = ""
    private var selDate = ""
    private var selTime = "09:00"

    /**
     * Chip views keyed by the value they select; the remind map uses the day count as a string so
     * paintChips compares one key type.
     */
    private val typeChips = linkedMapOf<String, TextView>()
    private val remindChips = linkedMapOf<String, TextView>()
    private val repeatChips = linkedMapOf<String, TextView>()

    /**
     * Converts dp to pixels by the display density and truncates, so at density 2.75 dp(12) gives
     * 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun chip(parent: LinearLayout, label: String, onClick: () -> Unit): TextView {
        val t = TextView(this).apply {
            text = label
            textSize = 13f
            setPadding(dp(12), dp(7), dp(12), dp(7))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(8) }
            setOnClickListener { onClick() }
        }
        parent.addView(t)
        return t
    }

    /**
     * Highlights the chip whose key equals active and resets every other one; if no key matches,
     * all chips are drawn unselected.
     */
    private fun paintChips(chips: Map<String, TextView>, active: String) {
        val pal = ThemeManager.palette(this)
        chips.forEach { (key, view) ->
            if (key == active) {
                view.background = ThemeManager.rounded(this, pal.primary, 16)
                view.setTextColor(Color.WHITE)
            } else {
                view.background = ThemeManager.rounded(this, pal.tintLight, 16)
                view.setTextColor(getColor(R.color.text_primary))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_edit)
        ThemeManager.applyHeader(this, findViewById(R.id.planEditHeader))

        val store = App.store(this)
        // A lookup miss is handled like a missing extra and falls through to the new-plan branch
        // below.
        val existing = intent.getStringExtra(EXTRA_PLAN_ID)?.let { id -> store.plans.find { it.id == id } }
        plan = existing ?: run {
            isNew = true
            PlanItem(
                projectId = App.activeProjectId(this) ?: "",
                date = Dates.today(),
                time = "09:00",
                remindDays = 1
            )
        }

        selType = plan.type
        selRemind = plan.remindDays
        selRepeat = plan.repeat
        selProjectId = plan.projectId
        // A blank stored date or time falls back to today or 09:00, so the buttons and pickers
        // always have a value to show.
        selDate = plan.date.ifBlank { Dates.today() }
        selTime = plan.time.ifBlank { "09:00" }

        findViewById<TextView>(R.id.tvEditTitle).setText(
            if (isNew) R.string.plan_edit_new else R.string.plan_edit_edit
        )
        findViewById<EditText>(R.id.etTitle).setText(plan.title)
        findViewById<EditText>(R.id.etNotes).setText(plan.notes)

        buildTypeChips()
        buildRemindChips()
        buildRepeatChips()
        updateDateButton()
        updateTimeButton()
        updateProjectButton()

        findViewById<View>(R.id.btnDate).setOnClickListener { pickDate() }
        findViewById<View>(R.id.btnTime).setOnClickListener { pickTime() }
        findViewById<View>(R.id.btnProject).setOnClickListener { pickProject() }
        findViewById<View>(R.id.btnSave).setOnClickListener { saveAndFinish() }
        findViewById<View>(R.id.btnDonePlan).setOnClickListener { doneAndFinish() }

        val del = findViewById<View>(R.id.btnDeletePlan)
        // A new plan is not in the store yet, so there is nothing to delete.
        if (isNew) del.visibility = View.GONE else del.setOnClickListener { confirmDelete() }
    }

    private fun buildTypeChips() {
        val row = findViewById<LinearLayout>(R.id.llTypeChips)
        PlanTypes.ALL.forEach { (key, emoji) ->
            typeChips[key] = chip(row, "$emoji ${PlanReminder.typeLabel(this, key)}") {
                selType = key
                paintChips(typeChips, selType)
            }
        }
        paintChips(typeChips, selType)
    }

    private fun buildRemindChips() {
        val row = findViewById<LinearLayout>(R.id.llRemindChips)
        val options = listOf(
            0 to R.string.plan_remind_0,
            1 to R.string.plan_remind_1,
            2 to R.string.plan_remind_2,
            3 to R.string.plan_remind_3,
            7 to R.string.plan_remind_7
        )
        options.forEach { (days, labelRes) ->
            remindChips[days.toString()] = chip(row, getString(labelRes)) {
                selRemind = days
                paintChips(remindChips, selRemind.toString())
            }
        }
        // A stored remindDays outside 0, 1, 2, 3 and 7 leaves no chip highlighted, yet the value
        // is kept and saved unchanged unless a chip is tapped.
        paintChips(remindChips, selRemind.toString())
    }

    private fun buildRepeatChips() {
        val row = findViewById<LinearLayout>(R.id.llRepeatChips)
        val options = listOf(
            "none" to R.string.plan_repeat_none,
            "weekly" to R.string.plan_repeat_weekly,
            "monthly" to R.string.plan_repeat_monthly,
            "yearly" to R.string.plan_repeat_yearly
        )
        options.forEach { (key, labelRes) ->
            repeatChips[key] = chip(row, getString(labelRes)) {
                selRepeat = key
                paintChips(repeatChips, selRepeat)
            }
        }
        paintChips(repeatChips, selRepeat)
    }

    private fun updateDateButton() {
        findViewById<Button>(R.id.btnDate).text = getString(R.string.plan_field_date) + ": " + selDate
    }

    private fun updateTimeButton() {
        findViewById<Button>(R.id.btnTime).text = getString(R.string.plan_field_time) + ": " + selTime
    }

    private fun updateProjectButton() {
        val store = App.store(this)
        // An id that matches no project gets the same label as a blank one.
        val name = if (selProjectId.isBlank()) getString(R.string.plan_all_projects)
        else store.project(selProjectId)?.name ?: getString(R.string.plan_all_projects)
        findViewById<Button>(R.id.btnProject).text = getString(R.string.plan_field_project) + ": " + name
    }

    private fun pickDate() {
        // An unparsable date opens the picker on the current day.
        val d = PlanLogic.parseDate(selDate) ?: LocalDate.now()
        DatePickerDialog(this, { _, y, m, dd ->
            selDate = "%04d-%02d-%02d".format(Locale.ROOT, y, m + 1, dd)
            updateDateButton()
        }, d.year, d.monthValue - 1, d.dayOfMonth).show()
    }

    private fun pickTime() {
        val t = PlanLogic.parseTime(selTime)
        TimePickerDialog(this, { _, h, mi ->
            selTime = "%02d:%02d".format(Locale.ROOT, h, mi)
            updateTimeButton()
        }, t.hour, t.minute, true).show()
    }

    private fun pickProject() {
        val store = App.store(this)
        val labels = mutableListOf(getString(R.string.plan_all_projects)).apply {
            addAll(store.projects.map { it.name })
        }
        // 0 = 全プロジェクト、以降はプロジェクト順
        val current = if (selProjectId.isBlank()) 0 else (store.projects.indexOfFirst { it.id == selProjectId } + 1)
        AlertDialog.Builder(this)
            .setTitle(R.string.plan_field_project)
            .setSingleChoiceItems(labels.toTypedArray(), current) { d, which ->
                selProjectId = if (which == 0) "" else store.projects[which - 1].id
                updateProjectButton()
                d.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** タイトルを検証しつつ plan へ反映。不正なら false。 */
    private fun collect(): Boolean {
        val title = findViewById<EditText>(R.id.etTitle).text.toString().trim()
        // A blank or whitespace-only title shows the status message and focuses the field,
        // returning before any field of plan is touched.
        if (title.isEmpty()) {
            val st = findViewById<TextView>(R.id.tvEditStatus)
            st.text = getString(R.string.plan_need_title)
            st.visibility = View.VISIBLE
            findViewById<EditText>(R.id.etTitle).requestFocus()
            return false
        }
        plan.title = title
        plan.type = selType
        plan.date = selDate
        plan.time = selTime
        plan.remindDays = selRemind
        plan.repeat = selRepeat
        plan.projectId = selProjectId
        plan.notes = findViewById<EditText>(R.id.etNotes).text.toString().trim()
        return true
    }

    /**
     * Invalid input keeps the screen open with the error shown; otherwise the plan is written,
     * reminders are rescheduled and the screen closes.
     */
    private fun saveAndFinish() {
        if (!collect()) return
        val store = App.store(this)
        store.upsertPlan(plan)
        PlanReminder.reschedule(this)
        Toast.makeText(this, R.string.plan_saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun doneAndFinish() {
        if (!collect()) return
        // Completion is applied after collect, so the user's current edits are part of the
        // completed plan; today's date and the current epoch milliseconds are passed in.
        PlanLogic.complete(plan, LocalDate.now(), System.currentTimeMillis())
        val store = App.store(this)
        store.upsertPlan(plan)
        PlanReminder.reschedule(this)
        Toast.makeText(this, R.string.plan_saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle(R.string.plan_delete)
            .setMessage(plan.title)
            .setPositiveButton(R.string.delete) { _, _ ->
                PlanReminder.cancelFor(this, plan.id)
                // The plan's own reminder is cancelled and the gate is dismissed for it before the
                // plan is removed from the store.
                SubmissionChecksGate.dismiss(this, plan)
                val store = App.store(this)
                store.deletePlan(plan.id)
                // Rescheduling runs after deletion, so it is called with the plan already gone
                // from the store.
                PlanReminder.reschedule(this)
                Toast.makeText(this, R.string.plan_deleted, Toast.LENGTH_SHORT).show()
                finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
