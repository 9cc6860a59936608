/*
 * Runs the app for a fixed time against a live server and prints what a user would see: the page
 * the WebView loaded, then each notification the first time its id appears. Each notification on
 * the alarms channel is tapped by replaying its content intent into the running activity, and the
 * loaded page is printed again. The server comes from the lgd.server property and the run length
 * in seconds from lgd.seconds.
 */
package cz.welribex.lgd

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start, with Robolectric as its host: see README. It taps each alarm as a user would. */
@RunWith(RobolectricTestRunner::class)
class LgdLauncher {
    @Test
    fun run() {
        val (activity, _) = launch(System.getProperty("lgd.server", "http://127.0.0.1:3000"))
        val nm = activity.get().getSystemService(NotificationManager::class.java)
        val seen = HashSet<Int>()
        println("page: ${shadowOf(webView(activity.get())).lastLoadedUrl}")
        // The property is in seconds, so the default "60" gives an end 60,000 ms from now.
        val end = System.currentTimeMillis() + 1000 * System.getProperty("lgd.seconds", "60").toLong()
        while (System.currentTimeMillis() < end) {
            // seen.add is false for an id already handled, so a notification that stays posted is
            // reported and tapped only once.
            for (n in nm.activeNotifications.filter { seen.add(it.id) }.map { it.notification }) {
                val text = "${n.extras.getString(Notification.EXTRA_TITLE)}: ${n.extras.getString(Notification.EXTRA_TEXT)}"
                println("notification on ${n.channelId}: $text")
                if (n.channelId != "alarms") continue
                activity.newIntent(shadowOf(n.contentIntent).savedIntent)
                println("tapped, page: ${shadowOf(webView(activity.get())).lastLoadedUrl}")
            }
            // The sleep lets OkHttp's threads work in real time, and idleFor runs what they posted
            // to Robolectric's paused main looper, including delayed tasks now due.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }
}

/** Joins the app as Android does: the launcher intent starts MainActivity, whose intent starts AlarmService. */
fun launch(server: String) = RuntimeEnvironment.getApplication().let { app ->
    app.getSharedPreferences("lgd", Context.MODE_PRIVATE).edit().putString("base_url", server).commit()
    val start = app.packageManager.getLaunchIntentForPackage(app.packageName)
    // nextStartedService is the intent MainActivity passed to startForegroundService in onCreate,
    // so setup must run first for the service to get the base URL.
    Robolectric.buildActivity(MainActivity::class.java, start).setup() to
        Robolectric.buildService(AlarmService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
}

/**
 * MainActivity sets the WebView itself as its content view, so it is the content frame's first
 * child.
 */
fun webView(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
