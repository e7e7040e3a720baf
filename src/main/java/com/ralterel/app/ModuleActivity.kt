package com.ralterel.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * Generic simple-module shell: a single data-driven Activity showing a title and a
 * blurb passed in as intent extras, plus an optional action that opens Settings.
 */
class ModuleActivity : BaseActivity() {

    companion object {
        const val EXTRA_TITLE = "module_title"
        const val EXTRA_BLURB = "module_blurb"
        /** When true, show the action button, which opens Settings. */
        const val EXTRA_ACTION_SETTINGS = "module_action_settings"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_module)
        ThemeManager.applyHeader(this, findViewById<View>(R.id.moduleHeader))

        findViewById<TextView>(R.id.modTitle).text =
            intent.getStringExtra(EXTRA_TITLE) ?: "Module"
        findViewById<TextView>(R.id.modBlurb).text =
            intent.getStringExtra(EXTRA_BLURB) ?: ""

        val action = findViewById<Button>(R.id.modAction)

        if (intent.getBooleanExtra(EXTRA_ACTION_SETTINGS, false)) {
            action.visibility = View.VISIBLE
            action.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        }
    }
}
