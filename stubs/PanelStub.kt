// Stand-in for the SMS panel server, which can't be had here (it is this phone's command,
// sign-in and licence service). Not the real server: it keeps the messages given in a file
// (one a line: uuid, phone, text, tab-separated) in memory and answers the app's calls on them.
// Its licence check (validate) always refuses.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.json.JSONArray
import org.json.JSONObject

class PanelStub(messages: File, private val version: String, private val apk: File) {
    private class Row(val uuid: String, val phone: String, val text: String) {
        var status = 0
        var sendTime = "1970-01-01 01:00:00"
    }

    private val rows = messages.readLines().filter { it.isNotBlank() }
        .map { it.split('\t', limit = 3) }.map { Row(it[0], it[1], it[2]) }
    private lateinit var server: HttpServer

    fun start(port: Int) = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    // The app sends absolute request URIs, as to a proxy: only their path counts
    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = when {
            exchange.requestMethod == "GET" && path.endsWith("/update/app-release.apk") -> apk.readBytes()
            exchange.requestMethod == "POST" && path.endsWith("/index.php") -> answer(fields(exchange)).toByteArray()
            else -> return exchange.sendResponseHeaders(404, -1)
        }
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    @Synchronized
    private fun answer(form: Map<String, String>): String = when (form["method"]) {
        "validate" -> "false"
        "get" -> json(rows.filter { it.status == 0 }) { row -> put("uuid", row.uuid) }
        "update" -> {
            rows.find { it.uuid == form["uuid"] }?.let {
                it.status = if (form["status"] == "1") 1 else 2
                it.sendTime = form["send_time"] ?: ""
            }
            "true"
        }
        "list" -> rows.filter { it.status.toString() == form["status"] }
            .drop(form["offset"]?.toIntOrNull() ?: 0).take(form["count"]?.toIntOrNull() ?: 15)
            .let { page -> if (page.isEmpty()) "null" else json(page) { row -> put("send_time", row.sendTime) } }
        "currentVersion" -> version
        else -> ""
    }

    private fun json(page: List<Row>, extra: JSONObject.(Row) -> Unit) =
        JSONArray(page.map { JSONObject().put("phone", it.phone).put("text", it.text).apply { extra(it) } }).toString()

    private fun fields(exchange: HttpExchange): Map<String, String> {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: return emptyMap()
        val reader = MultipartReader(exchange.requestBody.source().buffer(), type.substringAfter("boundary="))
        val form = HashMap<String, String>()
        while (true) {
            val part = reader.nextPart() ?: break
            val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1)
            form[name ?: continue] = part.body.readUtf8()
        }
        return form
    }
}
