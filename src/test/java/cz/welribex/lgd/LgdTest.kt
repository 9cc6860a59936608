/*
 * Tests MainActivity and AlarmService under Robolectric, using LgdServer and MockWebServer cable
 * endpoints on loopback ports. Each test gets a fresh LgdServer from the field initialisers and
 * closes it afterwards. Socket events arrive on OkHttp's threads and are posted to the paused main
 * looper. So await idles the looper and polls until a condition holds, and retriesAfter moves the
 * looper clock to time reconnects to the millisecond.
 */
package cz.welribex.lgd

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager

import cz.welribex.lgd.stubs.LgdServer

import java.net.InetAddress
import java.time.Duration

import mockwebserver3.*
import mockwebserver3.Dispatcher

import okhttp3.*
import okhttp3.RequestBody.Companion.toRequestBody

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LgdTest {

    /**
     * Port 0 takes any free port, and the server starts here so lgdUrl can read that port.
     */
    private val lgd = LgdServer().apply { server.start(InetAddress.getByName("127.0.0.1"), 0) }
    private val lgdUrl = url(lgd.server)
    private val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun stop() = lgd.server.close()

    @Test
    fun launchShowsTheServerAndMonitorsIt() {
        // A channel with id status exists before launch, and the last assertion expects it to be
        // gone once the service runs.
        nm.createNotificationChannel(NotificationChannel("status", "old", NotificationManager.IMPORTANCE_LOW))
        val (activity, service) = launch(lgdUrl)

        assertEquals(lgdUrl, shadowOf(webView(activity.get())).lastLoadedUrl)
        // takeRequest blocks until the server records a request, and the first one must be the
        // cable upgrade.
        assertEquals("/cable", lgd.server.takeRequest().url.encodedPath)
        val status = shadowOf(service.get()).lastForegroundNotification
        assertEquals("status_min", status.channelId)
        assertEquals("Alarm monitoring is on", status.extras.getString(Notification.EXTRA_TEXT))
        assertNull(nm.getNotificationChannel("status"))
    }

    @Test
    fun alarmsPostNotificationsThatOpenTheirPage() {
        // The cookie is set before launch, so the upgrade at the next lines must carry it.
        CookieManager.getInstance().setCookie(lgdUrl, "_lgd_session=s1")
        val (activity, service) = launch(lgdUrl)
        assertEquals("_lgd_session=s1", lgd.server.takeRequest().headers["Cookie"])
        // Subscribing happens after the welcome frame, and an alarm raised earlier would reach no
        // subscriber.
        await { lgd.subscribers.isNotEmpty() }

        raise("""{"title":"Hash mismatch","body":"/etc/hosts changed","path":"/alarms/7"}""")
        // This alarm has no title and a blank path, so the test expects the default title and no
        // path extra on its intent.
        raise("""{"body":"untitled","path":" "}""")
        await { alarms().size == 2 }

        val (first, second) = alarms().map { it.notification }
        // Ids start at 1000 and rise by one per alarm.
        assertEquals(listOf(1000, 1001), alarms().map { it.id })
        val resources = RuntimeEnvironment.getApplication().resources
        assertEquals("ic_stat_alarm", resources.getResourceEntryName(first.smallIcon.resId))
        assertEquals("Hash mismatch", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("/etc/hosts changed", first.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Integrity alarm", second.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(shadowOf(second.contentIntent).savedIntent.hasExtra("path"))

        activity.newIntent(shadowOf(first.contentIntent).savedIntent)
        assertEquals("$lgdUrl/alarms/7", shadowOf(webView(activity.get())).lastLoadedUrl)
        service.destroy()
        start(lgd.server)
        // LgdServer never removes a subscriber, so the old socket's entry stays and the restarted
        // service makes two.
        await { lgd.subscribers.size == 2 }
        raise("{}")
        await { alarms().size == 3 }
    }

    @Test
    fun protocolFramesPostNothingAndTheLinkComesBack() {
        // The first connection gets these frames and is then closed. fail = 2 makes the second
        // upgrade return 500, and the third connection gets only welcome.
        val welcome = """{"type":"welcome"}"""
        val service = start(cable(listOf(welcome, """{"type":"ping","message":1}""", """{"type":"confirm_subscription"}""",
            """{"type":"reject_subscription"}""", "not json", """{"identifier":"x"}""",
            """{"type":"disconnect","reconnect":false}"""), listOf(), listOf(welcome), fail = 2)).get()
        // The test expects a 15-second retry after the first link ends and after the failed
        // upgrade, and 3 seconds after the third link.
        retriesAfter(15_000, service)
        assertTrue(alarms().isEmpty())
        retriesAfter(15_000, service)
        retriesAfter(3_000, service)
    }

    @Test
    fun aRestartKeepsTheLinkForItsServerAndAStopEndsIt() {
        val other = cable()
        val service = start(other)
        // No cookie was stored for this server's URL, so the upgrade carries none.
        assertNull(other.takeRequest().headers["Cookie"])
        val socket = service.get().socket

        // Restarting with the same URL keeps the socket, while a new URL opens a link to lgd.
        service.withIntent(intent(url(other))).startCommand(0, 2)
        assertSame(socket, service.get().socket)
        service.withIntent(intent(lgdUrl)).startCommand(0, 3)
        assertEquals("/cable", lgd.server.takeRequest().url.encodedPath)

        service.destroy()
        // After destroy, a minute of looper time must bring no reconnect, so lgd still has only
        // the one request.
        looper.idleFor(Duration.ofMinutes(1))
        assertNull(service.get().socket)
        assertEquals(1, lgd.server.requestCount)
    }

    /** Runs what OkHttp's threads post to the main looper until [done]. */
    private fun await(done: () -> Boolean) {
        // 200 rounds of 25 ms give about five seconds before the test fails.
        repeat(200) {
            looper.idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /** Once the link is down, the socket stays until the retry is due, then the service connects again. */
    private fun retriesAfter(delayMs: Long, service: AlarmService) {
        val socket = service.socket
        // Waits until a task is scheduled in the future, the retry timer, before counting the
        // delay from now.
        await { looper.nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis() }
        // At delay − 1 ms the old socket must still be there; one more millisecond must replace
        // it.
        looper.idleFor(Duration.ofMillis(delayMs - 1))
        assertSame(socket, service.socket)
        looper.idleFor(Duration.ofMillis(1))
        assertNotSame(socket, service.socket)
    }

    /**
     * Sorting by id puts the alarms in the order they were posted.
     */
    private fun alarms() = nm.activeNotifications.filter { it.notification.channelId == "alarms" }.sortedBy { it.id }

    private fun raise(alarm: String) =
        OkHttpClient().newCall(Request.Builder().url("$lgdUrl/alarms").post(alarm.toRequestBody()).build()).execute().close()

    private fun start(cable: MockWebServer) =
        Robolectric.buildService(AlarmService::class.java, intent(url(cable))).create().startCommand(0, 1)

    private fun intent(server: String) = Intent().putExtra(AlarmService.EXTRA_BASE_URL, server)

    private fun url(server: MockWebServer) = "http://127.0.0.1:${server.port}"

    /**
     * A cable endpoint for frames that the stand-in never sends: each connection gets the next
     * list of frames, then the server closes it; connection number [fail] fails its upgrade.
     */
    private fun cable(vararg frames: List<String>, fail: Int = 0) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // requestCount already includes this request, so the first connection sees 1, and fail
            // = 0 never matches.
            override fun dispatch(request: RecordedRequest) = if (requestCount == fail) MockResponse(code = 500)
            else MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
                // Built during dispatch, so it takes this request's count; a connection with no
                // list of its own sends nothing.
                val sent = frames.getOrElse(requestCount - 1) { listOf() }
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sent.forEach { webSocket.send(it) }
                    // Code 1000 is a normal close, sent once all frames are out.
                    webSocket.close(1000, null)
                }
            }).build()
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
}
