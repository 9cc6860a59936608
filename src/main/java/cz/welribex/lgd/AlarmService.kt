/*
 * Keeps a foreground service holding a WebSocket to the server's /cable endpoint and turns pushed
 * messages into alarm notifications. onStartCommand sets the target origin, enters the foreground
 * and calls connect. The OkHttp listener hands callbacks to onMain, which runs them on the main
 * thread only for the current socket. There, handle parses each JSON frame, subscribes after
 * "welcome" and posts a notification for frames carrying a "message" object. Failures and closes
 * queue the shared reconnect Runnable after reconnectDelayMs, but only while running is true,
 * which onDestroy clears.
 */
package cz.welribex.lgd

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.webkit.CookieManager

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class AlarmService : Service() {

    /**
     * With a ping interval set, OkHttp sends pings every 20 s and fails the socket if they go
     * unanswered, which reaches onFailure and so a reconnect.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** Current server target. */
    private var baseUrl = "http://192.168.1.57:3000"
    /**
     * onMain compares callbacks against this reference, so reassigning or nulling it makes late
     * callbacks from the old socket do nothing.
     */
    var socket: WebSocket? = null
    private val main = Handler(Looper.getMainLooper())
    private val reconnect = Runnable { connect() }
    /**
     * Next alarm notification id, kept apart from FG_ID; it is raised in onCreate and used once
     * per alarm.
     */
    private var alarmId = 1000
    /**
     * Set to 3000 on "welcome" and to 15000 when the server disconnects with reconnect false; no
     * other code changes it.
     */
    private var reconnectDelayMs = 3000L
    private var running = false

    companion object {
        const val EXTRA_BASE_URL = "base_url"
        private const val LEGACY_CH_STATUS = "status"          // old status channel, deleted on start
        private const val CH_STATUS = "status_min"             // silent "link is up" notification
        private const val CH_ALARM = "alarms"                  // high-importance per-alarm notifications
        private const val FG_ID = 1
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannels()
        // Moves ids past notifications still shown after a restart so new alarms don't replace
        // them, e.g. active ids 1000 and 1004 give alarmId 1005.
        for (n in getSystemService(NotificationManager::class.java).activeNotifications) alarmId = maxOf(alarmId, n.id + 1)
        baseUrl = getSharedPreferences("lgd", MODE_PRIVATE)
            .getString("base_url", "http://192.168.1.57:3000")!!
    }

    /** A null intent keeps the last known target. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requested = intent?.getStringExtra(EXTRA_BASE_URL)
        // Only a present extra that differs counts as a change; a redelivered or null intent
        // leaves the connection alone.
        val changed = requested != null && requested != baseUrl
        if (requested != null) baseUrl = requested
        running = true
        goForeground(statusNotification())
        // Removing the pending reconnect first keeps a delayed connect from opening a second
        // socket right after this one.
        if (socket == null || changed) {
            main.removeCallbacks(reconnect)
            connect()
        }
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        running = false
        main.removeCallbacks(reconnect)
        // Cancel, then null the field, so any callback still queued for this socket fails the
        // identity check in onMain.
        socket?.cancel()
        socket = null
        super.onDestroy()
    }

    /** http(s) server origin -> ws(s)://host/cable. */
    private fun cableUrl(): String {
        val ws = baseUrl
            .replaceFirst("https://", "wss://", ignoreCase = false)
            .replaceFirst("http://", "ws://", ignoreCase = false)
        return "$ws/cable"
    }

    private fun connect() {
        if (!running) return
        // The old socket's queued callbacks are dropped because socket is reassigned below before
        // they run on the main thread.
        socket?.cancel()
        val req = Request.Builder()
            .url(cableUrl())
            .apply {
                // Sends the cookies the WebView's CookieManager holds for baseUrl with the
                // handshake; a null or blank value adds no header.
                CookieManager.getInstance().getCookie(baseUrl)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { header("Cookie", it) }
            }
            .build()
        socket = client.newWebSocket(req, Listener())
    }

    private fun scheduleReconnect() {
        if (!running) return
        // Removing before posting leaves at most one pending reconnect, so a failure followed by a
        // close does not queue two.
        main.removeCallbacks(reconnect)
        main.postDelayed(reconnect, reconnectDelayMs)
    }

    /**
     * Posts to the main thread and only acts for the socket that is still current.
     * The identity check drops callbacks from a socket that was cancelled to start
     * a new connection.
     */
    private fun onMain(webSocket: WebSocket, body: () -> Unit) {
        main.post { if (webSocket === socket) body() }
    }

    inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Subscription happens once the server sends "welcome".
        }

        override fun onMessage(webSocket: WebSocket, text: String) =
            onMain(webSocket) { handle(text) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            onMain(webSocket) { scheduleReconnect() }

        /** Answering the server's close frame completes the close, so that onClosed follows. */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
            onMain(webSocket) { scheduleReconnect() }
    }

    private fun handle(text: String) {
        // Frames that are not a JSON object are ignored.
        val obj = try { JSONObject(text) } catch (e: Exception) { return }
        when (obj.optString("type")) {
            "welcome" -> { reconnectDelayMs = 3000L; subscribe(); return }
            "ping", "confirm_subscription" -> return
            "reject_subscription" -> return
            "disconnect" -> {
                // A missing "reconnect" counts as true; false only lengthens the delay used by the
                // next scheduled reconnect.
                if (!obj.optBoolean("reconnect", true)) reconnectDelayMs = 15_000L
                return
            }
        }
        // Any other type, or none, falls through here; e.g. {"message":{"title":"X"}} posts title
        // X with an empty body and no path.
        val msg = obj.optJSONObject("message") ?: return
        notifyAlarm(
            msg.optString("title", "Integrity alarm"),
            msg.optString("body", ""),
            msg.optString("path", "")
        )
    }

    private fun subscribe() {
        // The identifier is itself a JSON string, so it travels escaped inside the outer subscribe
        // command.
        val identifier = JSONObject().put("channel", "AlarmsChannel").toString()
        socket?.send(
            JSONObject()
                .put("command", "subscribe")
                .put("identifier", identifier)
                .toString()
        )
    }

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        // Remove the legacy status channel.
        nm.deleteNotificationChannel(LEGACY_CH_STATUS)
        nm.createNotificationChannel(
            // Silent channel for the persistent status notification.
            NotificationChannel(CH_STATUS, "Background connection", NotificationManager.IMPORTANCE_MIN).apply {
                setShowBadge(false)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_ALARM, "Integrity alarms", NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
            }
        )
    }

    /**
     * Used as the foreground notification; it is ongoing and on the minimum-importance channel.
     */
    private fun statusNotification() = Notification.Builder(this, CH_STATUS)
        .setContentTitle("LGD")
        .setContentText("Alarm monitoring is on")
        .setSmallIcon(R.drawable.ic_stat_alarm)
        .setOngoing(true)
        .build()

    private fun notifyAlarm(title: String, body: String, path: String) {
        // The id doubles as the PendingIntent request code, so each alarm keeps its own path extra
        // instead of FLAG_UPDATE_CURRENT overwriting an earlier alarm's extras.
        val id = alarmId++
        val open = Intent(this, MainActivity::class.java).apply {
            if (path.isNotBlank()) putExtra("path", path)
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses an
            // instance already on top of its task.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pi = PendingIntent.getActivity(
            this, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(this, CH_ALARM)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Distinct ids make each alarm a separate notification rather than replacing the previous
        // one.
        getSystemService(NotificationManager::class.java).notify(id, n)
    }

    private fun goForeground(n: Notification) {
        // API 29 added the startForeground overload that takes a foreground service type; older
        // versions use the untyped call.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(FG_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(FG_ID, n)
        }
    }
}
