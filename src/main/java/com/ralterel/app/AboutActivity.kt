package com.ralterel.app

import android.os.Bundle
import android.view.View
import android.widget.TextView

/**
 * About screen — simple app-version / developer / contact info, styled like the rest of the app
 * (theme-header, themed cards).
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_about)

        // Header styling is handled by ThemeManager.
        ThemeManager.applyHeader(this, findViewById(R.id.aboutHeader))

        // The version name and number are passed as format arguments to the about_version string.
        findViewById<TextView>(R.id.tvAboutVersion).text = getString(
            R.string.about_version, "3.3.117", 202)
        findViewById<TextView>(R.id.tvAboutDev).text =
            "$DEV_NAME — $ABOUT_EMAIL"

        // Signed-in user email shown on About; the owner account also reads as such.
        val email = AuthService.currentEmail()
        val accountTv = findViewById<TextView>(R.id.tvAboutAccount)
        // With no signed-in email, the account row is hidden rather than left blank.
        if (email != null) {
            // The owner account gets its own wording; every other signed-in account uses the plain
            // account string.
            accountTv.text = if (AuthGate.isOwner(email)) getString(R.string.about_account_owner, email)
                             else getString(R.string.about_account, email)
            accountTv.visibility = View.VISIBLE
        } else accountTv.visibility = View.GONE
    }

    companion object {
        const val DEV_NAME = "Jordan Reed"
        const val ABOUT_EMAIL = "contact@mail.example"
    }
}
