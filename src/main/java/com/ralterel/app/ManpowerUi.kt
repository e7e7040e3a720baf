/*
 * Builds the project's manpower and lost-time-injury dialogs entirely in code, using small
 * Activity helpers for dp sizing, plain input fields and bold-labelled rows. Each dialog prefills
 * its fields from Store data or the passed model and stacks them in a padded vertical layout. On
 * the positive button it parses the trimmed text and validates it. Valid input is written through
 * one Store call and then onDone runs; invalid input shows a toast and nothing is written. onDone
 * is called only after a write, so any refresh the caller needs belongs there.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import kotlin.math.floor

/** Converts dp to pixels for this activity's display density. */
private fun Activity.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

/** A minimal EditText, built in code. */
private fun Activity.field(hint: String, value: String, numeric: Boolean): EditText =
    EditText(this).apply {
        this.hint = hint
        setText(value)
        if (numeric) {
            // The decimal flag is set on every numeric field, including headcounts, so the
            // keyboard allows a decimal point and the whole-number rule is enforced only when
            // parsing on save.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        setBackgroundColor(Color.WHITE)
        // Padding is converted once to pixels so all four sides get the same 10dp.
        val p = dp(10)
        setPadding(p, p, p, p)
        textSize = 14f
    }

/** Wraps a view in a vertical layout with a bold label above it. */
private fun Activity.labelledView(label: String, view: View): android.widget.LinearLayout =
    android.widget.LinearLayout(this).apply {
        // Label and input are stacked top to bottom, with 10dp of space above the label and 4dp
        // below it.
        orientation = android.widget.LinearLayout.VERTICAL
        addView(TextView(this@labelledView).apply {
            text = label
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(10), 0, dp(4))
        })
        addView(view)
    }

private fun Activity.labelled(label: String, input: EditText): android.widget.LinearLayout =
    labelledView(label, input)

/** Strict yyyy-MM-dd that must also parse as a real date. */
private fun validDate(d: String): Boolean =
    d.matches(Regex("""\d{4}-\d{2}-\d{2}""")) && runCatching { LocalDate.parse(d) }.isSuccess

/**
 * Manpower / labour-hours dialogs: add a new day, or correct or delete an existing one.
 */
object ManpowerUi {

    /**
     * Shows an add-or-edit dialog for one day's manpower. When existing is null, the date is an
     * editable field seeded from day. Otherwise the date is shown read-only and kept from the
     * entry, so an edit cannot move a row to another day. A Delete button appears only when
     * editing, and it asks for a second confirmation before deleting by id.
     */
    fun showEntryDialog(
        a: Activity,
        store: Store,
        projectId: String,
        existing: ManpowerEntry?,
        day: String = Dates.today(),
        onDone: () -> Unit,
    ) {
        // Exactly one of dateInput and dateText is non-null, chosen by whether existing is null.
        val dateInput = if (existing == null) a.field("yyyy-MM-dd", day, numeric = false) else null
        val dateText = existing?.let {
            TextView(a).apply {
                text = it.date
                textSize = 14f
                val p = a.dp(10)
                setPadding(p, p, p, p)
            }
        }
        // Whole people only; a fractional headcount is rejected on save.
        val headcountInput = a.field("e.g. 248", existing?.headcount?.toString() ?: "", numeric = true)
        // Whole values drop the trailing ".0": 10.0 shows as "10", while 7.5 stays "7.5". A new
        // entry defaults to 10.
        val hoursInput = a.field(
            "hours per shift",
            existing?.let { if (it.hoursPerDay == floor(it.hoursPerDay)) it.hoursPerDay.toLong().toString() else it.hoursPerDay.toString() } ?: "10",
            numeric = true,
        )
        // Overtime is optional; blank on both means no overtime that day.
        val otCountInput = a.field(
            "e.g. 30",
            existing?.otHeadcount?.takeIf { it > 0 }?.toString() ?: "",
            numeric = true,
        )
        // A stored zero means no overtime, so it prefills as blank rather than "0". This matches
        // the blank-means-zero parsing on save.
        val otHoursInput = a.field(
            "e.g. 2",
            existing?.otHours?.takeIf { it > 0.0 }?.let { if (it == floor(it)) it.toLong().toString() else it.toString() } ?: "",
            numeric = true,
        )

        val content = android.widget.LinearLayout(a).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val p = a.dp(16)
            setPadding(p, a.dp(8), p, 0)
            // Both !! operators follow the same existing check that decided which of the two date
            // views was built.
            if (existing == null) addView(a.labelled(a.getString(R.string.fld_date), dateInput!!)) else addView(a.labelledView(a.getString(R.string.fld_date), dateText!!))
            addView(a.labelled(a.getString(R.string.fld_headcount), headcountInput))
            addView(a.labelled(a.getString(R.string.fld_hours), hoursInput))
            addView(a.labelled(a.getString(R.string.mh_ot_workers_label), otCountInput))
            addView(a.labelled(a.getString(R.string.mh_ot_hours_label), otHoursInput))
        }

        AlertDialog.Builder(a)
            .setTitle(if (existing == null) R.string.dlg_log_title else R.string.dlg_edit_title)
            .setView(content)
            .setPositiveButton(R.string.save) { _, _ ->
                val date = existing?.date ?: dateInput!!.text.toString().trim()
                // toIntOrNull turns "248.5" into null, which fails validation, so a fractional
                // headcount is rejected even though the keyboard allows it.
                val headcount = headcountInput.text.toString().trim().toIntOrNull()
                val hours = hoursInput.text.toString().trim().toDoubleOrNull()
                val otCountTxt = otCountInput.text.toString().trim()
                val otHoursTxt = otHoursInput.text.toString().trim()
                // Blank text becomes zero, while non-numeric text becomes null and fails the check
                // below.
                val otCount = if (otCountTxt.isEmpty()) 0 else otCountTxt.toIntOrNull()
                val otHours = if (otHoursTxt.isEmpty()) 0.0 else otHoursTxt.toDoubleOrNull()
                // Headcount may be zero, but hours per shift must be above zero. The overtime pair
                // must be both zero or both positive: 30 workers with blank hours gives true ==
                // false and is rejected.
                if (validDate(date) && headcount != null && headcount >= 0 && hours != null && hours > 0 &&
                    otCount != null && otCount >= 0 && otHours != null && otHours >= 0 &&
                    // A worker count with no hours, or hours with no worker count, is a
                    // broken row no amount of math can attribute the OT to — catch it here
                    // rather than silently storing it.
                    (otCount > 0) == (otHours > 0)
                ) {
                    // Edits build a fresh ManpowerEntry from the form instead of copying existing,
                    // so only these six fields come from the dialog.
                    store.setManpower(
                        ManpowerEntry(
                            projectId = projectId,
                            date = date,
                            headcount = headcount,
                            hoursPerDay = hours,
                            otHeadcount = otCount,
                            otHours = otHours,
                        )
                    )
                    onDone()
                } else {
                    // AlertDialog buttons dismiss the dialog on click, so after this toast the
                    // typed values are gone and the user must reopen the dialog.
                    Toast.makeText(a, R.string.invalid_entry_toast, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .apply {
                // existing is a non-null val parameter in this branch, so the lambda can read its
                // date, headcount and id directly.
                if (existing != null) setNeutralButton(R.string.delete) { _, _ ->
                    AlertDialog.Builder(a)
                        .setTitle(R.string.dlg_delete_entry_title)
                        .setMessage(a.getString(R.string.dlg_delete_entry_body, existing.date, existing.headcount, existing.hoursPerDay.toString()))
                        .setPositiveButton(R.string.delete) { _, _ ->
                            store.deleteManpower(existing.id)
                            // onDone runs only if this second confirmation is accepted; cancelling
                            // at either step calls nothing.
                            onDone()
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            }
            .show()
    }

    /**
     * Sets today's manpower. Headcount and hours are prefilled from today's entry if one
     * exists, else the most recent one; overtime only from today's entry.
     */
    fun showTodayDialog(a: Activity, store: Store, projectId: String, onDone: () -> Unit) {
        val today = Dates.today()
        val all = store.manpowerOf(projectId)
        // Today's entry is found by exact string match with the date from Dates.today().
        val todayEntry = all.find { it.date == today }
        // When no entry exists for today, headcount and hours fall back to the last item
        // manpowerOf returns.
        val existing = todayEntry ?: all.lastOrNull()
        val headcountInput = a.field("e.g. 346", existing?.headcount?.toString() ?: "", numeric = true)
        val hoursInput = a.field(
            "hours per shift",
            existing?.let { if (it.hoursPerDay == floor(it.hoursPerDay)) it.hoursPerDay.toLong().toString() else it.hoursPerDay.toString() } ?: "10",
            numeric = true,
        )
        // Overtime is read from todayEntry only, so overtime from an earlier day is never carried
        // into today's form.
        val otCountInput = a.field(
            "e.g. 30",
            todayEntry?.otHeadcount?.takeIf { it > 0 }?.toString() ?: "",
            numeric = true,
        )
        val otHoursInput = a.field(
            "e.g. 2",
            todayEntry?.otHours?.takeIf { it > 0.0 }?.let { if (it == floor(it)) it.toLong().toString() else it.toString() } ?: "",
            numeric = true,
        )
        val content = android.widget.LinearLayout(a).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val p = a.dp(16)
            setPadding(p, a.dp(8), p, 0)
            addView(a.labelled(a.getString(R.string.fld_headcount), headcountInput))
            addView(a.labelled(a.getString(R.string.fld_hours), hoursInput))
            addView(a.labelled(a.getString(R.string.mh_ot_workers_label), otCountInput))
            addView(a.labelled(a.getString(R.string.mh_ot_hours_label), otHoursInput))
        }
        AlertDialog.Builder(a)
            .setTitle(R.string.mh_change_manpower)
            .setView(content)
            .setPositiveButton(R.string.save) { _, _ ->
                val headcount = headcountInput.text.toString().trim().toIntOrNull()
                val hours = hoursInput.text.toString().trim().toDoubleOrNull()
                val otCountTxt = otCountInput.text.toString().trim()
                val otHoursTxt = otHoursInput.text.toString().trim()
                val otCount = if (otCountTxt.isEmpty()) 0 else otCountTxt.toIntOrNull()
                val otHours = if (otHoursTxt.isEmpty()) 0.0 else otHoursTxt.toDoubleOrNull()
                // These are the same numeric and overtime-pairing rules as the entry dialog. There
                // is no date check because the date always comes from Dates.today().
                if (headcount != null && headcount >= 0 && hours != null && hours > 0 &&
                    otCount != null && otCount >= 0 && otHours != null && otHours >= 0 &&
                    (otCount > 0) == (otHours > 0)
                ) {
                    // The date is fixed to today; this dialog has no date field.
                    store.setManpower(ManpowerEntry(projectId = projectId, date = today, headcount = headcount, hoursPerDay = hours, otHeadcount = otCount, otHours = otHours))
                    onDone()
                } else {
                    Toast.makeText(a, R.string.invalid_entry_toast, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Set the "already safe before" opening balance — the project's safe-manhour total
     * before it was added to the app. Pre-filled from what's already saved so this
     * doubles as the edit control.
     */
    fun showPreviousDialog(a: Activity, store: Store, project: Project, onDone: () -> Unit) {
        // A zero or negative saved total prefills as blank. Whole totals drop the ".0", so
        // 1250000.0 shows as "1250000".
        val hours = a.field(
            "e.g. 1250000",
            if (project.previousSafeHours > 0) (if (project.previousSafeHours == floor(project.previousSafeHours)) project.previousSafeHours.toLong().toString() else project.previousSafeHours.toString()) else "",
            numeric = true,
        )
        // The as-of date is prefilled from whatever openingAsOf returns and must pass validDate
        // again on save.
        val asOfInput = a.field("yyyy-MM-dd", project.openingAsOf(), numeric = false)
        val noteInput = a.field(a.getString(R.string.mh_prev_note_label), project.previousSafeNote, numeric = false)
        val content = android.widget.LinearLayout(a).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val p = a.dp(16)
            setPadding(p, a.dp(8), p, 0)
            addView(TextView(a).apply {
                text = a.getString(R.string.mh_prev_explain)
                textSize = 13f
                setPadding(0, a.dp(4), 0, a.dp(2))
            })
            addView(a.labelled(a.getString(R.string.mh_prev_hours_label), hours))
            addView(a.labelled(a.getString(R.string.mh_prev_date_label), asOfInput))
            addView(a.labelled(a.getString(R.string.mh_prev_note_label), noteInput))
        }
        AlertDialog.Builder(a)
            .setTitle(R.string.mh_prev_dialog_title)
            .setView(content)
            .setPositiveButton(R.string.save) { _, _ ->
                val h = hours.text.toString().trim().toDoubleOrNull()
                val asOf = asOfInput.text.toString().trim()
                // Zero hours are allowed and negatives are rejected. The note is never validated
                // and may be saved blank.
                if (h != null && h >= 0 && validDate(asOf)) {
                    // Hours, as-of date and note are saved together in a single Store call.
                    store.setPreviousSafeHours(project.id, h, asOf, noteInput.text.toString().trim())
                    onDone()
                } else {
                    Toast.makeText(a, R.string.invalid_entry_toast, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Confirm, then erase all logged manpower for the project (see [Store.resetManpower]). */
    fun showResetDialog(a: Activity, store: Store, project: Project, onDone: () -> Unit) {
        // The dialog takes no input; confirming runs resetManpower, shows a confirmation toast,
        // then calls onDone.
        AlertDialog.Builder(a)
            .setTitle(R.string.mh_reset_manpower_title)
            .setMessage(R.string.mh_reset_manpower_body)
            .setPositiveButton(R.string.mh_reset_manpower_confirm) { _, _ ->
                store.resetManpower(project.id)
                // The toast is shown before onDone, so it still appears if the caller's refresh
                // changes the screen.
                Toast.makeText(a, R.string.mh_reset_manpower_done, Toast.LENGTH_LONG).show()
                onDone()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Record a Lost Time Injury for the project on the entered date. */
    fun showLtiDialog(a: Activity, store: Store, projectId: String, onDone: () -> Unit) {
        // The date defaults to today but can be edited. Any real calendar date passes validDate,
        // including future ones.
        val dateInput = a.field("yyyy-MM-dd", Dates.today(), numeric = false)
        val noteInput = a.field(a.getString(R.string.fld_note_hint), "", numeric = false)
        val content = android.widget.LinearLayout(a).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val p = a.dp(16)
            setPadding(p, a.dp(8), p, 0)
            addView(a.labelled(a.getString(R.string.fld_lti_date), dateInput))
            addView(a.labelled(a.getString(R.string.fld_note), noteInput))
        }
        AlertDialog.Builder(a)
            .setTitle(R.string.dlg_lti_title)
            .setMessage(R.string.dlg_lti_msg)
            .setView(content)
            .setPositiveButton(R.string.record_lti_btn) { _, _ ->
                val date = dateInput.text.toString().trim()
                // A bad date shows its own date-specific toast instead of the generic
                // invalid-entry one.
                if (!validDate(date)) {
                    Toast.makeText(a, R.string.invalid_date_toast, Toast.LENGTH_LONG).show()
                    // This return leaves only the click lambda. The dialog still closes, and no
                    // LtiEvent is added.
                    return@setPositiveButton
                }
                store.addLti(
                    LtiEvent(projectId = projectId, date = date, note = noteInput.text.toString().trim())
                )
                // onDone runs only after addLti, so a rejected date never triggers the caller's
                // refresh.
                onDone()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
