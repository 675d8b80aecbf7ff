package cz.dorvezo.stubs.calllog

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Stands in for the remote call-log server (an outside server): HTTP on 127.0.0.1, serving the
 * entries and recordings it holds as files under [root]:
 * - `GET /entries/{id}`: `entries/{id}.json`
 * - `GET /calls?uri=&offset=&limit=`: the call entries with that peer, newest first, one page
 *   (`{"calls":[...],"total":n}`)
 * - `GET /recordings/{name}`: the file `recordings/{name}`
 * The app reaches it through `CallLogService.serverUrl`.
 */
class CallLogServer(private val root: File) {
    private var server: HttpServer? = null
    /** The port of the first start; a restart listens on it again. */
    private var port = 0

    /** The paths asked for, in order. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    private val json = Json

    /** Starts on 127.0.0.1 (a free port the first time, the same one again); returns the base URL. */
    fun start(): String {
        File(root, "entries").mkdirs()
        File(root, "recordings").mkdirs()
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        httpServer.createContext("/") { exchange -> exchange.use { handle(it) } }
        httpServer.start()
        server = httpServer
        port = httpServer.address.port
        return "http://127.0.0.1:${httpServer.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun putEntry(id: Long, entryJson: String) = File(root, "entries/$id.json").writeText(entryJson)

    fun putRecording(name: String, bytes: ByteArray) = File(root, "recordings/$name").writeBytes(bytes)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        requests += path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path.startsWith("entries/") -> sendFile(exchange, File(root, "entries/${path.substringAfter('/')}.json"), "application/json")
            path == "calls" -> sendCalls(exchange, query)
            path.startsWith("recordings/") -> sendFile(exchange, File(root, path), contentType(path))
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun sendCalls(exchange: HttpExchange, query: Map<String, String>) {
        val uri = query["uri"].orEmpty()
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 25
        val calls = File(root, "entries").listFiles().orEmpty()
            .map { json.parseToJsonElement(it.readText()).jsonObject }
            .filter { it.str("type", "call") == "call" && it.str("uri", "") == uri }
            .sortedByDescending { it["timestamp"]?.jsonPrimitive?.long ?: 0 }
        val page = calls.drop(offset).take(limit)
        val body = JsonObject(
            mapOf("calls" to kotlinx.serialization.json.JsonArray(page), "total" to kotlinx.serialization.json.JsonPrimitive(calls.size))
        ).toString()
        send(exchange, 200, "application/json", body.toByteArray())
    }

    private fun JsonObject.str(key: String, default: String) = this[key]?.jsonPrimitive?.content ?: default

    private fun sendFile(exchange: HttpExchange, file: File, type: String) {
        if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath)) {
            send(exchange, 404, "text/plain", "not found".toByteArray())
        } else {
            send(exchange, 200, type, file.readBytes())
        }
    }

    private fun contentType(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "wav" -> "audio/wav"
        "mp3" -> "audio/mpeg"
        "ogg" -> "audio/ogg"
        else -> "application/octet-stream"
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        // No kept-alive connections: a stopped server answers no more requests.
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(code, body.size.toLong().takeIf { it > 0 } ?: -1)
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }
}
