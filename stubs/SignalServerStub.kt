// Stand-in for the signal server (a server that commands other machines, not rebuilt): plain HTTP on
// 127.0.0.1 at a free port. It checks each request's X-Signature under the shared secret, and
// serves health, the runtime policy, device register and heartbeat, the pending signals that its
// caller gives it (with a fresh server_time), claim (the first wins), ack and reject.
package cn.privatra.btcexecutor.stubs

import cn.privatra.btcexecutor.util.HmacSigner
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class SignalServerStub(private val secret: String) : AutoCloseable {
    /** The signals waiting for this device, by event id, as the server would send them. */
    val pending = ConcurrentHashMap<String, JSONObject>()
    val claimed = ConcurrentHashMap.newKeySet<String>()
    val registered = CopyOnWriteArrayList<JSONObject>()
    val heartbeats = CopyOnWriteArrayList<JSONObject>()
    val acks = CopyOnWriteArrayList<JSONObject>()
    val rejects = CopyOnWriteArrayList<JSONObject>()
    var policy = JSONObject()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val path = exchange.requestURI.path
        val headers = exchange.requestHeaders
        val expected = HmacSigner.sign(
            secret, exchange.requestMethod, path, body,
            headers.getFirst("X-Timestamp").orEmpty(), headers.getFirst("X-Nonce").orEmpty(), "2",
        )
        val supplied = headers.getFirst("X-Signature").orEmpty()
        if (!MessageDigest.isEqual(expected.toByteArray(), supplied.toByteArray())) {
            return exchange.respond(401, JSONObject().put("detail", "bad_signature"))
        }
        val payload = if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))
        val parts = path.trim('/').split('/')
        when {
            path == "/health" -> exchange.respond(200, JSONObject().put("status", "ok").put("server_time", Instant.now().toString()))
            path == "/runtime/policy" -> exchange.respond(200, JSONObject().put("policy", policy))
            path == "/devices/register" -> {
                registered += payload
                exchange.respond(200, JSONObject().put("status", "registered").put("device_id", payload.optString("device_id")))
            }
            parts.size == 3 && parts[0] == "devices" && parts[2] == "heartbeat" -> {
                heartbeats += payload
                exchange.respond(200, JSONObject().put("status", "ok").put("device_id", parts[1]))
            }
            path == "/signals/pending" -> {
                val signals = JSONArray(pending.values.toList())
                exchange.respond(
                    200,
                    JSONObject().put("status", "").put("count", signals.length()).put("signals", signals)
                        .put("server_time", Instant.now().toString()),
                )
            }
            parts.size == 3 && parts[0] == "signals" && parts[2] == "claim" ->
                if (pending.containsKey(parts[1]) && claimed.add(parts[1])) {
                    exchange.respond(200, JSONObject().put("status", "claimed").put("event_id", parts[1]))
                } else {
                    exchange.respond(409, JSONObject().put("status", "already_claimed").put("event_id", parts[1]))
                }
            parts.size == 3 && parts[0] == "signals" && parts[2] in setOf("ack_device", "reject_device") -> {
                pending.remove(parts[1])
                (if (parts[2] == "ack_device") acks else rejects) += payload
                exchange.respond(200, JSONObject().put("status", "recorded").put("event_id", parts[1]))
            }
            else -> exchange.respond(404, JSONObject().put("detail", "not_found"))
        }
    }

    override fun close() = server.stop(0)
}

internal fun HttpExchange.respond(code: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
