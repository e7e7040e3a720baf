/*
 * Builds the planner screen as one flat list of section headers and plan rows, and keeps its
 * reminder-health banners up to date. Each onResume runs refresh and refreshAlertHealth. refresh
 * first lets SubmissionChecksGate add automatic events, then filters plans by scope, orders them
 * and rebuilds the shared rows list. PlanAdapter and the click listener both read that rows list
 * by position. Completing a plan, switching scope or coming back from the edit or import screens
 * all lead back to refresh. Importing is a chain: a report is picked in a dialog,
 * PlanImportActivity is launched for a result, and the applied count is shown in the status line.
 */
package com.ralterel.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import java.time.LocalDate

/**
 * Планировщик (общий календарь проекта): лента событий по секциям
 * (просрочено, сегодня, неделя, позже, готово), переключатель
 * «этот проект / все проекты». Автодобавление из существующих сущностей —
 * [SubmissionChecksGate.ensure] при каждом обновлении списка.
 * Напоминания — [PlanReminder].
 */
class PlannerActivity : BaseActivity() {

    /**
     * One entry of the flattened list: a header for a bucket, or a plan together with the bucket
     * it was sorted into, so the adapter can colour overdue rows without working out the bucket
     * again.
     */
    private sealed class Row {
        data class Section(val bucket: PlanLogic.Bucket) : Row()
        data class Item(val plan: PlanItem, val bucket: PlanLogic.Bucket) : Row()
    }

    /**
     * Assigned in onCreate, before onResume first calls refresh, which calls notifyDataSetChanged
     * on it.
     */
    private lateinit var adapter: PlanAdapter
    /**
     * False means project scope. It decides the filter in refresh, which chip looks selected, and
     * whether rows show the project name.
     */
    private var scopeAll = false
    /**
     * Replaced as a whole by refresh. The adapter and the item click listener both index into it
     * with ListView positions.
     */
    private var rows: List<Row> = emptyList()

    // Импорт плана сменной. Результат — число применённых событий от PlanImportActivity.
    private val importLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val applied = result.data?.getIntExtra("plan_import_imported", 0) ?: 0
        // Both checks are needed: a cancelled screen, or a result with no extra (read as 0) or
        // zero applied events, leaves the status text as it was.
        if (result.resultCode == RESULT_OK && applied > 0) {
            findViewById<TextView>(R.id.tvImportStatus)
                .text = getString(R.string.plan_import_done, applied)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_planner)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)
        ThemeManager.applyHeader(this, findViewById(R.id.planHeader))
        // без активного проекта — показываем все проекты
        scopeAll = App.activeProjectId(this) == null

        adapter = PlanAdapter()
        val list = findViewById<ListView>(R.id.listPlans)
        list.adapter = adapter
        // Taps on header rows are ignored, and getOrNull turns a position outside the current rows
        // into a no-op.
        list.setOnItemClickListener { _, _, position, _ ->
            val row = rows.getOrNull(position)
            if (row is Row.Item) {
                // Opens the editor on an existing plan by id; the add button below opens it with
                // no id.
                startActivity(
                    Intent(this, PlanEditActivity::class.java).putExtra("plan_id", row.plan.id)
                )
            }
        }

        // Each scope chip only sets the flag and calls refresh, which also repaints both chips
        // through paintScope.
        findViewById<View>(R.id.chipScopeProject).setOnClickListener {
            scopeAll = false; refresh()
        }
        findViewById<View>(R.id.chipScopeAll).setOnClickListener {
            scopeAll = true; refresh()
        }
        findViewById<View>(R.id.btnAddPlan).setOnClickListener {
            startActivity(Intent(this, PlanEditActivity::class.java))
        }
        // Импорт плана сменной из отчётов HF_MONTHLY.
        findViewById<View>(R.id.btnImportPlan).setOnClickListener { onImportFromPlan() }

        // Разрешение на уведомления запрашиваем при открытии планировщика, если оно не выдано.
        if (!PlanReminder.notificationsAllowed(this)) {
            // Sent with REQ_NOTIF so onRequestPermissionsResult knows to update the banner; it is
            // asked again on every onCreate while notifications stay blocked.
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF
            )
        }

        // «Проверить уведомления» — тестовое уведомление сейчас и запланированное.
        findViewById<View>(R.id.btnTestAlert).setOnClickListener { onTestAlert() }

        // Запрос на исключение из оптимизации батареи; «Не сейчас» — запомнить и не показывать.
        findViewById<View>(R.id.btnBatteryAllow).setOnClickListener {
            // startActivity throws if no settings screen handles this intent; runCatching drops
            // that failure without telling the user.
            runCatching {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")))
            }
        }
        findViewById<View>(R.id.btnBatteryDismiss).setOnClickListener {
            // Saved in SharedPreferences, so the battery block stays hidden after restarts;
            // refreshAlertHealth hides it at once.
            alertPrefs().edit().putBoolean(KEY_BATTERY_DISMISSED, true).apply()
            refreshAlertHealth()
        }

        // Статус «уведомления выключены» — кликом в системные настройки уведомлений.
        findViewById<TextView>(R.id.tvAlertStatus).setOnClickListener {
            // Tapping only leads somewhere while notifications are blocked; when the text is the
            // inexact-mode warning, a tap does nothing.
            if (!PlanReminder.notificationsAllowed(this)) {
                runCatching {
                    startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
                }
            }
        }
    }

    /** Тест: показать уведомление сейчас и запланировать тестовое напоминание. */
    private fun onTestAlert() {
        // While blocked, nothing is shown or scheduled: the user gets a toast and the permission
        // is asked for again.
        if (!PlanReminder.notificationsAllowed(this)) {
            Toast.makeText(this, R.string.plan_test_blocked, Toast.LENGTH_LONG).show()
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF
            )
            return
        }
        // Shows one test notification now and schedules a second through the reminder path, so
        // both kinds of delivery get checked.
        PlanReminder.showTest(this)
        PlanReminder.scheduleTest(this)
        Toast.makeText(this, R.string.plan_test_sent, Toast.LENGTH_LONG).show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes do not touch the banner.
        if (requestCode == REQ_NOTIF) refreshAlertHealth() // статус сменится после выбора
    }

    /** Локальные флаги баннера. */
    private fun alertPrefs() = getSharedPreferences(PREFS_ALERTS, MODE_PRIVATE)

    /** Баннер деградации напоминаний: выключены уведомления / неточный режим. */
    private fun refreshAlertHealth() {
        val status = findViewById<TextView>(R.id.tvAlertStatus)
        // Only one message is shown, and blocked notifications take priority over the
        // inexact-timing warning.
        when {
            !PlanReminder.notificationsAllowed(this) -> {
                status.setText(R.string.plan_alerts_off)
                status.visibility = View.VISIBLE
            }
            !PlanReminder.exactAvailable(this) -> {
                status.setText(R.string.plan_alerts_inexact)
                status.visibility = View.VISIBLE
            }
            else -> status.visibility = View.GONE
        }
        // Блок батареи — пока не в белом списке и пользователь не нажал «Не сейчас».
        val ignoring = getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(packageName) ?: true
        val dismissed = alertPrefs().getBoolean(KEY_BATTERY_DISMISSED, false)
        // The block shows only when the app is not exempt from battery optimization and the user
        // has not dismissed it; if PowerManager is null, ignoring counts as true, so the block is
        // hidden.
        findViewById<View>(R.id.llBattery).visibility =
            if (ignoring || dismissed) View.GONE else View.VISIBLE
    }

    /** Импорт плана сменной: выбор из отчётов HF_MONTHLY, новые сверху. */
    private fun onImportFromPlan() {
        val status = findViewById<TextView>(R.id.tvImportStatus)
        // Newest first; the dialog items are built from this same list in the same order, so the
        // chosen index points straight into it.
        val reports = App.store(this).reports
            .filter { it.docType == "HF_MONTHLY" }
            .sortedByDescending { it.generatedAt }
        // With no matching reports the status line explains why, and no dialog opens.
        if (reports.isEmpty()) {
            status.text = getString(R.string.plan_import_none)
            return
        }
        // Clears any earlier import result or "none" message before the dialog opens.
        status.text = ""
        // Диалог выбора: заголовок (fallback — имя файла), период по заголовку, дата создания.
        val names = reports.map {
            // A blank title falls back to the file name.
            val tpl = it.title.ifBlank { it.fileName }
            // Empty when no month and year are found in the title; blank parts are then dropped,
            // so such an entry reads as "name · stamp" with no empty separator.
            val period = PlanImportLogic.findMonthYear(it.title)
                ?.let { pm -> PlanImportLogic.monthLabel(pm.first, pm.second) }.orEmpty()
            listOf(tpl, period, Dates.stampOf(it.generatedAt))
                .filter { s -> s.isNotBlank() }.joinToString(" · ")
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.plan_import_pick_title)
            .setItems(names) { _, which ->
                importLauncher.launch(
                    Intent(this, PlanImportActivity::class.java)
                        .putExtra("plan_import_report_id", reports[which].id)
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Runs again after the editor or importer closes, so edits, new plans and permission changes
     * show on return.
     */
    override fun onResume() {
        super.onResume()
        refresh()
        refreshAlertHealth()
    }

    private fun refresh() {
        val store = App.store(this)
        // Прежде всего догоняем авто-события; если появились новые —
        // перезапланировать напоминания.
        val added = SubmissionChecksGate.ensure(this, store)
        // Reminders are rescheduled here only when ensure reports new events; otherwise their
        // schedule is left as it is.
        if (added > 0) PlanReminder.reschedule(this)
        val today = LocalDate.now()
        val currentProject = App.activeProjectId(this)
        // All scope keeps every plan. Project scope keeps plans with a blank projectId plus those
        // of the active project. With no active project, only blank-project plans are left; for
        // example, plans in "A", "B" and "" with "A" active give the "A" and "" ones.
        val scoped = store.plans.filter { p ->
            scopeAll || p.projectId.isBlank() || (currentProject != null && p.projectId == currentProject)
        }
        val out = mutableListOf<Row>()
        var lastBucket: PlanLogic.Bucket? = null
        // A header is added each time the bucket differs from the last one. Buckets TODAY, TODAY,
        // WEEK give Section TODAY, Item, Item, Section WEEK, Item. Each bucket gets one header
        // only if displayOrder keeps equal buckets next to each other.
        for (plan in PlanLogic.displayOrder(scoped, today)) {
            val bucket = PlanLogic.bucket(plan, today)
            if (bucket != lastBucket) {
                out += Row.Section(bucket)
                lastBucket = bucket
            }
            out += Row.Item(plan, bucket)
        }
        rows = out
        adapter.notifyDataSetChanged()
        // The empty-state text shows only when no plan passed the scope filter, since headers are
        // only added in front of items.
        findViewById<TextView>(R.id.tvEmpty).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        paintScope()
    }

    private fun paintScope() {
        val palette = ThemeManager.palette(this)
        val project = findViewById<Button>(R.id.chipScopeProject)
        val all = findViewById<Button>(R.id.chipScopeAll)
        // The active chip gets the theme primary colour and bold; the other gets the secondary
        // colour and normal weight.
        project.setTextColor(if (!scopeAll) palette.primary else getColor(R.color.text_secondary))
        project.typeface = if (!scopeAll) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        all.setTextColor(if (scopeAll) palette.primary else getColor(R.color.text_secondary))
        all.typeface = if (scopeAll) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /**
     * The DONE section reuses the done-badge string as its header text.
     */
    private fun sectionLabel(b: PlanLogic.Bucket): Int = when (b) {
        PlanLogic.Bucket.OVERDUE -> R.string.plan_sec_overdue
        PlanLogic.Bucket.TODAY -> R.string.plan_sec_today
        PlanLogic.Bucket.WEEK -> R.string.plan_sec_week
        PlanLogic.Bucket.LATER -> R.string.plan_sec_later
        PlanLogic.Bucket.DONE -> R.string.plan_done_badge
    }

    private inner class PlanAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()
        /**
         * Two view types keep header and plan layouts from being recycled into each other;
         * getItemViewType must match the branch that getView takes for the same row.
         */
        override fun getViewTypeCount() = 2
        override fun getItemViewType(position: Int) =
            if (rows[position] is Row.Section) 0 else 1
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return when (val row = rows[position]) {
                is Row.Section -> {
                    // A recycled convertView is safe to reuse here because getItemViewType only
                    // hands back section views to section rows.
                    val v = convertView
                        ?: layoutInflater.inflate(R.layout.item_plan_section, parent, false)
                    v.findViewById<TextView>(R.id.tvSection).apply {
                        text = getString(sectionLabel(row.bucket))
                        setTextColor(
                            if (row.bucket == PlanLogic.Bucket.OVERDUE) Color.parseColor("#B3261E")
                            else getColor(R.color.text_secondary)
                        )
                    }
                    v
                }
                is Row.Item -> {
                    val v = convertView
                        ?: layoutInflater.inflate(R.layout.item_plan, parent, false)
                    val plan = row.plan
                    val store = App.store(this@PlannerActivity)
                    v.findViewById<TextView>(R.id.tvTitle).apply {
                        text = "${PlanTypes.emoji(plan.type)}  ${plan.title}"
                        // The strike-through flag is set or cleared every time because a recycled
                        // view may still carry it from a done plan.
                        paintFlags = if (plan.done) paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
                            else paintFlags and android.graphics.Paint.STRIKE_THRU_TEXT_FLAG.inv()
                        setTextColor(
                            when {
                                plan.done -> getColor(R.color.text_secondary)
                                row.bucket == PlanLogic.Bucket.OVERDUE -> Color.parseColor("#B3261E")
                                else -> getColor(R.color.text_primary)
                            }
                        )
                    }
                    v.findViewById<TextView>(R.id.tvDoneBadge).apply {
                        visibility = if (plan.done) View.VISIBLE else View.GONE
                        setTextColor(ThemeManager.palette(this@PlannerActivity).primary)
                    }
                    v.findViewById<TextView>(R.id.tvMeta).text = buildString {
                        append(PlanReminder.typeLabel(this@PlannerActivity, plan.type))
                        append(" · ").append(plan.date)
                        if (plan.time.isNotBlank()) append(" ").append(plan.time)
                        // The project name is added only in all-projects scope, and only when the
                        // store finds the project and its name is not blank.
                        if (scopeAll && plan.projectId.isNotBlank()) {
                            store.project(plan.projectId)?.name?.takeIf { it.isNotBlank() }
                                ?.let { append(" · ").append(it) }
                        }
                        // Any repeat value other than "none" adds the repeat marker.
                        if (plan.repeat != "none") append(" · ↻")
                    }
                    v.findViewById<Button>(R.id.btnDone).apply {
                        visibility = if (plan.done) View.GONE else View.VISIBLE
                        // complete changes the plan in place using today's date and the current
                        // time. It is saved with upsertPlan before reminders are rescheduled and
                        // the list is rebuilt, and the rebuild moves the plan into its new bucket.
                        setOnClickListener {
                            PlanLogic.complete(plan, LocalDate.now(), System.currentTimeMillis())
                            store.upsertPlan(plan)
                            PlanReminder.reschedule(this@PlannerActivity)
                            this@PlannerActivity.refresh()
                        }
                    }
                    v
                }
            }
        }
    }

    private companion object {
        /**
         * Request code for the notification permission, checked in onRequestPermissionsResult.
         */
        const val REQ_NOTIF = 77
        /**
         * Name of the preferences file that holds the battery-block dismiss flag under
         * KEY_BATTERY_DISMISSED.
         */
        const val PREFS_ALERTS = "planner_alerts"
        const val KEY_BATTERY_DISMISSED = "battery_prompt_dismissed"
    }
}
