/*
 * Sends one GET with the given cookie and a JSON Accept header. It throws IOException for server
 * errors and returns the body text for everything else.
 */
package com.alvito.fee.notify

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** 提醒拉取用的 HTTP：单次 HttpURLConnection GET。 */
internal object AlertHttp {
    /** 5xx 抛 IOException；其余返回响应正文，没有正文时返回 null。 */
    @Throws(IOException::class)
    fun get(url: String, cookie: String): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.instanceFollowRedirects = false // 不跟随重定向
            conn.setRequestProperty("Cookie", cookie)
            conn.setRequestProperty("Accept", "application/json")
            // Codes of 500 and up throw, while 4xx bodies are read from errorStream and returned
            // like successes, so callers must check the text.
            val code = conn.responseCode
            if (code >= 500) throw IOException("后端 $code")
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            // A null stream yields null; otherwise the body is decoded as UTF-8.
            return stream?.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            // Runs on every path, including the thrown 5xx.
            try { conn.disconnect() } catch (_: Exception) {}
        }
    }
}
