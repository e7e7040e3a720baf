package com.ralterel.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

/**
 * Policy page showing the full account / acceptable-use / recording policy. With
 * [EXTRA_ACCEPT] it also shows a re-accept confirmation; on accept it stores the policy
 * version on the local profile and finishes with RESULT_OK.
 */
class PolicyActivity : BaseActivity() {

    companion object {
        const val EXTRA_ACCEPT = "policy_accept_mode"   // accept-gate mode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        findViewById<TextView>(R.id.tvPolicyText).text = PolicyText.TEXT

        // Without the extra the page is view-only: just the text and a close button.
        val acceptMode = intent.getBooleanExtra(EXTRA_ACCEPT, false)
        val closeBtn = findViewById<Button>(R.id.btnPolicyClose)
        closeBtn.setOnClickListener { finish() }
        if (!acceptMode) return

        // Gate mode: re-accept confirmation under the policy text.
        findViewById<TextView>(R.id.tvPolicyGateBody).visibility = View.VISIBLE
        val agree = findViewById<CheckBox>(R.id.cbPolicyGateAccept).apply {
            visibility = View.VISIBLE
        }
        val acceptBtn = findViewById<Button>(R.id.btnPolicyAccept).apply {
            visibility = View.VISIBLE
        }
        // In gate mode, closing finishes without setResult, so the caller receives
        // RESULT_CANCELED.
        closeBtn.text = getString(R.string.policy_gate_later)
        acceptBtn.setOnClickListener {
            if (!agree.isChecked) {
                Toast.makeText(this, R.string.reg_need_policy, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val store = App.store(this)
            store.profile.apply {
                policyVersion = PolicyText.VERSION
                policyAcceptedAt = System.currentTimeMillis()
                // This fills only a blank email; a null current email becomes an empty string.
                if (email.isBlank()) email = AuthService.currentEmail().orEmpty()
            }.also { store.saveProfile(it) }
            // setResult must run before finish for RESULT_OK to reach the caller.
            setResult(RESULT_OK)
            finish()
        }
    }
}
