package cz.welribex.lgd

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var baseUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseUrl = getSharedPreferences("lgd", MODE_PRIVATE)
            .getString("base_url", "http://192.168.1.57:3000")!!
        // The user signs in here; AlarmService sends the session cookie with its cable upgrade.
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
        }
        setContentView(web)
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        startForegroundService(
            Intent(this, AlarmService::class.java).putExtra(AlarmService.EXTRA_BASE_URL, baseUrl)
        )
        open(intent)
    }

    /** An alarm's tap reaches a running activity here (single top). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    /** Shows `<server><path>`; without a path, the server itself. */
    private fun open(intent: Intent) {
        web.loadUrl(baseUrl + (intent.getStringExtra("path") ?: ""))
    }
}
