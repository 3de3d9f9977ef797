package com.example.suchi

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64

/**
 * Relay client. Every call blocks, so callers run them off the main thread. Query values are
 * URL-encoded and bodies are plain text. An IOException (relay unreachable) is passed on to the
 * caller, which can then mark itself offline.
 */
object Net {
    // The relay's port when the server setting names none ("host" or "host:port").
    const val PORT = 8787
    private const val TIMEOUT_MS = 3000

    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

    /** false when the id belongs to another key (409) */
    fun register(serverIp: String, id: String, key: String, bundle: JSONObject): Boolean =
        call(serverIp, "register", listOf("id" to id, "key" to key), bundle.toString()).first == 200

    /** null when the id is unknown or its bundle is not JSON */
    fun fetchBundle(serverIp: String, id: String): JSONObject? {
        val (code, body) = call(serverIp, "bundle", listOf("id" to id))
        if (code != 200) return null
        return try { JSONObject(body) } catch (_: Exception) { null }
    }

    fun send(serverIp: String, from: String, to: String, ct: ByteArray): Boolean =
        call(serverIp, "send", listOf("from" to from, "to" to to), b64(ct)).first == 200

    /**
     * Takes everything queued for id; the relay forgets it once it has answered. A refused key
     * gives an empty list, and lines that don't decode are skipped.
     */
    fun poll(serverIp: String, id: String, key: String): List<Pair<String, ByteArray>> {
        val (code, body) = call(serverIp, "poll", listOf("id" to id, "key" to key))
        if (code != 200) return emptyList()
        return body.lines().mapNotNull { line ->
            val tab = line.indexOf('\t')
            if (tab <= 0) null
            else try { line.substring(0, tab) to unb64(line.substring(tab + 1)) } catch (_: IllegalArgumentException) { null }
        }
    }

    fun report(serverIp: String, reporter: String, sender: String, text: String): Boolean =
        call(serverIp, "report", listOf("reporter" to reporter, "sender" to sender), text).first == 200

    /** GET without a body, POST with one; returns status code and response text */
    private fun call(serverIp: String, path: String, query: List<Pair<String, String>>, body: String? = null): Pair<Int, String> {
        val q = query.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val conn = URL("http://${if (':' in serverIp) serverIp else "$serverIp:$PORT"}/$path?$q").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            return code to (stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: "")
        } finally {
            conn.disconnect()
        }
    }
}
