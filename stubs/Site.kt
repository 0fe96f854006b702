// Stand-in for the app's site (jitters.example, kittenpage.example), which can't be reached here: a small
// HTTP server on 127.0.0.1 that keeps the bodies and diagnostics the app POSTs and answers the verdict
// that Sync.describe reads. The app's https requests for those hosts reach it through this test JVM's
// URL handler for https, which the setting "jitters.site" points at the server.
package lol.vibeoverflow.jitters.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object Site {
    private val HOSTS = setOf("jitters.example", "kittenpage.example")

    /** Every body received, by pair code, oldest first. */
    val bodies = ConcurrentHashMap<String, MutableList<JSONObject>>()

    /** Every diagnostic received, with its pair code under "pid". */
    val diags = CopyOnWriteArrayList<JSONObject>()

    /** The key that first came with each pair code. */
    private val keys = ConcurrentHashMap<String, String>()
    private var server: HttpServer? = null

    /** Starts the server once, points the https handler at it and returns its port. */
    @Synchronized
    fun start(): Int {
        server?.let { return it.address.port }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s
        System.setProperty("jitters.site", "http://127.0.0.1:${s.address.port}")
        try {
            // Only https is replaced, and returning null leaves every other protocol to the JVM's
            // own handlers.
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Redirect() else null }
        } catch (_: Error) { /* set once per JVM; it reads the setting on every request */ }
        return s.address.port
    }

    /** Runs [block] while the site can't be reached, as without a connection. */
    fun <T> unreachable(block: () -> T): T {
        val site = System.getProperty("jitters.site")
        System.setProperty("jitters.site", "http://127.0.0.1:1")
        try { return block() } finally { System.setProperty("jitters.site", site) }
    }

    fun reset() {
        bodies.clear(); diags.clear(); keys.clear()
    }

    private class Redirect : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = openConnection(u, Proxy.NO_PROXY)
        override fun openConnection(u: URL, p: Proxy): URLConnection {
            // Unlike the JVM's https handler, any other host fails here, since this one handler
            // serves every https URL.
            if (u.host !in HOSTS) throw UnknownHostException(u.host)
            val site = System.getProperty("jitters.site") ?: throw IOException("the site is not running")
            // Requests leave as plain http to the loopback server, so no TLS handshake or
            // certificate check takes place, unlike a real https connection.
            return URL(site + u.file).openConnection(p)
        }
    }

    private fun handle(ex: HttpExchange) {
        val pid = ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("pid=") }?.substring(4)
        if (ex.requestMethod != "POST" || ex.requestURI.path !in setOf("/api/body", "/api/body/diag"))
            return send(ex, 404, JSONObject().put("error", "not found"))
        val body = try { JSONObject(ex.requestBody.bufferedReader().readText()) } catch (e: Exception) { null }
        if (pid.isNullOrEmpty() || body == null) return send(ex, 400, JSONObject().put("error", "bad request"))
        if (ex.requestURI.path == "/api/body/diag") {
            diags += body.put("pid", pid)
            return send(ex, 200, JSONObject().put("ok", true))
        }
        val key = ex.requestHeaders.getFirst("x-body-key").orEmpty()
        if (keys.putIfAbsent(pid, key).let { it != null && it != key })
            return send(ex, 403, JSONObject().put("error", "this pet belongs to another phone"))
        bodies.computeIfAbsent(pid) { CopyOnWriteArrayList() } += body
        send(ex, 200, verdict(body))
    }

    /** The night that ended last, the coffees it calls for and whether the day before it was idle. */
    private fun verdict(body: JSONObject): JSONObject {
        val out = JSONObject().put("cups", 0).put("couch", false)
        val sleep = body.optJSONArray("sleep") ?: JSONArray()
        val night = (0 until sleep.length()).map { sleep.getJSONObject(it) }
            .maxByOrNull { it.optLong("end_ms") } ?: return out
        val short = 7 * 60 - night.optInt("asleep_min")
        val before = OffsetDateTime.parse(night.getString("end")).toLocalDate().minusDays(1).toString()
        val exercise = body.optJSONArray("exercise") ?: JSONArray()
        val moved = (0 until exercise.length()).any { exercise.getJSONObject(it).optString("start").startsWith(before) }
        val steps = body.optJSONObject("steps")?.optLong(before) ?: 0L
        return out.put("night", night)
            .put("cups", if (short > 0) (short + 59) / 60 else 0)
            .put("couch", steps < 5000 && !moved)
    }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
