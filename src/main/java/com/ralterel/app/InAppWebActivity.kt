/*
 * Shows one web page inside the app, taken from the launching intent, with a title, a close
 * control and an optional footer. onCreate wires the views and a WebViewClient, then calls load,
 * which checks the URL, resets the flags pageFinished and mainFrameError, and starts a 20-second
 * watchdog before loading. The client callbacks, the watchdog and load share those flags and
 * switch between the web view and an error view that reloads when tapped.
 */
package com.ralterel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

class InAppWebActivity : BaseActivity() {

    companion object {
        const val EXTRA_URL   = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_FOOTER = "footer"   // optionaler Footertext

        /** Baut den Intent; der Footer wird nur gesetzt, wenn er nicht null ist. */
        fun intent(ctx: Context, url: String, title: String,
                   footer: String? = null): Intent =
            Intent(ctx, InAppWebActivity::class.java).apply {
                // The footer extra is left out when null, so getStringExtra returns null later and
                // the footer is hidden.
                putExtra(EXTRA_URL, url); putExtra(EXTRA_TITLE, title)
                if (footer != null) putExtra(EXTRA_FOOTER, footer)
            }

        /**
         * Opens without a footer, since footer keeps its default of null.
         */
        fun open(activity: Activity, url: String, title: String) {
            activity.startActivity(intent(activity, url, title))
        }
    }

    private lateinit var webView: WebView
    private lateinit var errorView: TextView
    private var pageFinished = false
    /**
     * Set on a main-frame error so that a later onPageFinished for the failed page does not hide
     * the error view again.
     */
    private var mainFrameError = false
    private val watchdogHandler = Handler(Looper.getMainLooper())
    /**
     * Runs 20 s after load posts it; if no page has finished by then, the error view replaces the
     * web view.
     */
    private val watchdog = Runnable {
        // Lädt die Seite nach 20 s immer noch nicht durch → Fehlerhinweis statt stiller weisser Fläche.
        if (!pageFinished) {
            errorView.visibility = View.VISIBLE
            webView.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inapp_web)

        val title  = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val footer = intent.getStringExtra(EXTRA_FOOTER)

        findViewById<TextView>(R.id.inappTitle)?.text = title
        findViewById<TextView>(R.id.inappClose)?.setOnClickListener { finish() }

        // Optionaler Seitenfuss; fehlt er oder ist er leer, wird er ausgeblendet.
        findViewById<TextView>(R.id.inappFooter)?.apply {
            // Null, empty and whitespace-only footers are all hidden.
            if (footer.isNullOrBlank()) visibility = View.GONE
            else { text = footer; visibility = View.VISIBLE }
        }

        // Fehleransicht: Antippen lädt die Seite neu.
        errorView = findViewById(R.id.tvWebError)
        errorView.setOnClickListener { load() }

        webView = findViewById(R.id.inappWeb)
        webView.webViewClient = object : WebViewClient() {
            // Returning false keeps every link navigation inside this WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = false

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Nur Hauptseiten-Fehler zeigen (Teilressourcen-Fehler ignorieren).
                if (request?.isForMainFrame == true) {
                    watchdogHandler.removeCallbacks(watchdog)
                    mainFrameError = true
                    errorView.visibility = View.VISIBLE
                    webView.visibility = View.GONE
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                pageFinished = true
                watchdogHandler.removeCallbacks(watchdog)
                if (mainFrameError) return
                errorView.visibility = View.GONE
                webView.visibility = View.VISIBLE
            }
        }
        webView.webChromeClient = WebChromeClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        load()
    }

    /** Lädt die in EXTRA_URL übergebene Seite (neu), inkl. Watchdog und Sicherheitsprüfung. */
    private fun load() {
        // The URL is read from the intent again on each call, so tapping the error view retries
        // the same address.
        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        if (url.isBlank()) {
            errorView.visibility = View.VISIBLE
            webView.visibility = View.GONE
            return
        }
        if (!WebViewPolicy.isSafeToOpen(url)) {
            // Nicht erlaubte URL → direkt Fehlerhinweis statt Laden.
            watchdogHandler.removeCallbacks(watchdog)
            errorView.visibility = View.VISIBLE
            webView.visibility = View.GONE
            return
        }
        errorView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        // Resetting both flags keeps an earlier attempt's outcome from affecting this load.
        pageFinished = false
        mainFrameError = false
        // Removing first means at most one watchdog is pending, so two quick retries still get a
        // single 20 s timeout counted from the last one.
        watchdogHandler.removeCallbacks(watchdog)
        watchdogHandler.postDelayed(watchdog, 20_000)   // 20 s
        webView.loadUrl(url)
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and clears mainFrameError so that the previous page
        // can be shown again when it finishes loading.
        if (::webView.isInitialized && webView.canGoBack()) { mainFrameError = false; webView.goBack() } else super.onBackPressed()
    }

    override fun onDestroy() {
        // Drops a pending watchdog so it cannot touch the views after the activity is destroyed.
        watchdogHandler.removeCallbacks(watchdog)
        super.onDestroy()
    }
}
