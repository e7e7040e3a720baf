/*
 * Shows an admin a list of every user's devices and lets them change one device's state from a
 * dialog. onCreate closes the screen for non-admins, then binds the ListView to DeviceAdapter,
 * which reads the shared rows list. onResume and each successful state change call reload, which
 * fetches devices, sorts them into rows, and refreshes the adapter, the note and the empty view.
 * Tapping a row opens showActions, which offers only the transitions allowed from that row's
 * current state and checks DeviceGate before any device is allowed.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

/**
 * Admin-only screen listing every user's devices with allow / deny / remove
 * controls.
 */
class DeviceAdminActivity : BaseActivity() {

    /**
     * Replaced as a whole by reload and read by the adapter and the click listener, so each
     * reassignment is followed by notifyDataSetChanged.
     */
    private var rows = listOf<DeviceService.AdminDevice>()
    private lateinit var adapter: DeviceAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Non-admins leave before any layout or fetch, and the return keeps the rest of onCreate
        // from running after finish.
        if (!AccountService.isCurrentAdmin()) { finish(); return }
        setContentView(R.layout.activity_device_admin)

        BottomNav.attach(this, 0)
        EdgeBar.attach(this)
        adapter = DeviceAdapter()
        val list = findViewById<ListView>(R.id.listDevices)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            rows.getOrNull(position)?.let { showActions(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetches each time the screen comes back to the foreground, and skips the fetch when
        // onCreate has already called finish.
        if (!isFinishing) reload()
    }

    private fun reload() {
        DeviceService.fetchAllDevices { devices, failure ->
            if (isFinishing) return@fetchAllDevices
            val note = findViewById<TextView>(R.id.tvDeviceAdminNote)
            // A null list means the fetch failed: rows is emptied so stale devices are not shown,
            // and failure chooses between the permission message and the generic one.
            if (devices == null) {
                rows = emptyList()
                note.setText(
                    if (failure == DeviceService.LoadFailure.PERMISSION)
                        R.string.device_admin_load_rules
                    else
                        R.string.device_admin_load_failed
                )
                note.visibility = View.VISIBLE
            } else {
                rows = sortRows(devices)
                // Counts pending devices after sorting, so three pending rows give the note text
                // followed by ": 3".
                val pending = rows.count { it.record.state == "pending" }
                if (pending > 0) {
                    note.text = getString(R.string.device_admin_pending) + ": " + pending
                    note.visibility = View.VISIBLE
                } else {
                    note.visibility = View.GONE
                }
            }
            adapter.notifyDataSetChanged()
            // The empty view appears both after a failed load and after a successful fetch that
            // returns no devices.
            findViewById<TextView>(R.id.tvDeviceEmpty).visibility =
                if (rows.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun sortRows(input: List<DeviceService.AdminDevice>): List<DeviceService.AdminDevice> {
        // Pending first, then active, then everything else
        fun rank(s: String) = when (s) {
            "pending" -> 0
            "active" -> 1
            else -> 2
        }
        // Orders by rank, then by newest lastSeen within each rank; pending devices seen at 5 and
        // 9 and an active one seen at 7 come out as pending 9, pending 5, active 7.
        return input.sortedWith(
            compareBy<DeviceService.AdminDevice> { rank(it.record.state) }
                .thenByDescending { it.record.lastSeen }
        )
    }

    /**
     * Any state other than active, blocked or removed, including unknown strings, is labelled as
     * pending.
     */
    private fun stateLabel(state: String) = getString(
        when (state) {
            "active" -> R.string.device_state_active
            "blocked" -> R.string.device_state_blocked
            "removed" -> R.string.device_state_removed
            else -> R.string.device_state_pending
        }
    )

    private fun showActions(row: DeviceService.AdminDevice) {
        val d = row.record
        // Gathers every loaded record of the same user, for the DeviceGate check before allowing.
        val userDevices = rows.filter { it.uid == row.uid }.map { it.record }

        // actions and states are parallel lists: the dialog item at index which maps to the state
        // at the same index.
        val actions = arrayListOf<String>()
        val states = arrayListOf<String>()
        when (d.state) {
            "pending" -> {
                actions.add(getString(R.string.device_admin_allow)); states.add("active")
                actions.add(getString(R.string.device_admin_deny)); states.add("blocked")
            }
            "active" -> {
                actions.add(getString(R.string.device_admin_remove)); states.add("removed")
            }
            else -> {
                // Blocked, removed or unrecognised states can only be allowed again.
                actions.add(getString(R.string.device_admin_allow)); states.add("active")
            }
        }

        val title = if (d.email.isBlank()) row.uid else d.email
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(actions.toTypedArray()) { _, which ->
                val next = states[which]
                // Only a move into active from another state goes through DeviceGate.canAllow; on
                // refusal a toast is shown and nothing is saved.
                if (next == "active" && d.state != "active" &&
                    !DeviceGate.canAllow(userDevices)
                ) {
                    Toast.makeText(this, R.string.device_admin_two_phones,
                        Toast.LENGTH_LONG).show()
                    return@setItems
                }
                // On success the whole list is refetched; on failure, denied picks the rules
                // message over the generic save failure.
                DeviceService.setDeviceState(row.uid, d.id, next) { ok, denied ->
                    if (ok) reload()
                    else Toast.makeText(this, if (denied) R.string.device_admin_rules_note
                        else R.string.device_admin_save_failed, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private inner class DeviceAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(pos: Int) = rows[pos]
        override fun getItemId(pos: Int) = pos.toLong()
        override fun getView(pos: Int, convert: View?, parent: ViewGroup): View {
            // Reuses convert views, and since every text field is set on each call, recycled rows
            // keep no old values.
            val v = convert ?: layoutInflater.inflate(R.layout.item_device, parent, false)
            val row = rows[pos]
            val d = row.record
            v.findViewById<TextView>(R.id.tvDeviceTitle).text =
                if (d.email.isBlank()) row.uid else d.email
            v.findViewById<TextView>(R.id.tvDeviceSub).text =
                d.model.ifBlank { "Phone" }
            val meta = StringBuilder(stateLabel(d.state))
            // A firstSeen of zero or less counts as unknown, and no day is appended.
            if (d.firstSeen > 0) meta.append("  •  ").append(Dates.dayOf(d.firstSeen))
            v.findViewById<TextView>(R.id.tvDeviceMeta).text = meta.toString()
            return v
        }
    }
}
