// Stand-in for the LGD server, with only the part that the app calls, on okhttp's MockWebServer:
// Action Cable at /cable with channel AlarmsChannel, and POST /alarms that sends an alarm
// {"title", "body", "path"} to every subscriber.
package cz.welribex.lgd.stubs

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class LgdServer : Dispatcher() {

    val server = MockWebServer().also { it.dispatcher = this }

    /** Each subscribed socket and its identifier. */
    val subscribers = ConcurrentHashMap<WebSocket, String>()

    override fun dispatch(request: RecordedRequest) = when (request.url.encodedPath) {
        "/cable" -> {
            println("cable upgrade, Cookie: ${request.headers["Cookie"]}")
            MockResponse.Builder().webSocketUpgrade(Cable()).build()
        }
        "/alarms" -> {
            val alarm = JSONObject(request.body!!.utf8())
            val reached = subscribers.count { (socket, identifier) ->
                socket.send(JSONObject().put("identifier", identifier).put("message", alarm).toString())
            }
            println("alarm $alarm sent to $reached subscriber(s)")
            MockResponse(body = "$reached\n")
        }
        else -> MockResponse(code = 404)
    }

    inner class Cable : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send("""{"type":"welcome"}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val command = JSONObject(text)
            if (command.optString("command") != "subscribe") return
            val identifier = command.getString("identifier")
            val channel = JSONObject(identifier).optString("channel")
            val subscribed = channel == "AlarmsChannel"
            if (subscribed) subscribers[webSocket] = identifier
            val type = if (subscribed) "confirm_subscription" else "reject_subscription"
            println("subscribe $channel: $type")
            webSocket.send(JSONObject().put("identifier", identifier).put("type", type).toString())
        }
    }
}

/** Starts the stand-in on 127.0.0.1 at the port given, 3000 when none. */
fun main(args: Array<String>) {
    val lgd = LgdServer()
    lgd.server.start(InetAddress.getByName("127.0.0.1"), args.firstOrNull()?.toInt() ?: 3000)
    println("LGD stand-in on http://127.0.0.1:${lgd.server.port}")
}
