/*
 * Performs a GET and returns the body as UTF-8 text. It sends the given cookie and no-cache
 * headers, and appends the widget flag and the current time to the query.
 */
package com.alvito.fee.notify

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 带 widget=1 标记与时间戳的 GET：5xx 抛 IOException，4xx 读错误流，无响应体时返回 null。
 */
fun httpGet(url: String, cookie: String): String? {
    // widget=1 标记 + 时间戳参数，避免命中缓存
    val sep = if (url.contains('?')) "&" else "?"
    // For example, base/api/overview becomes base/api/overview?widget=1&t=<now ms>.
    val conn = (URL(url + sep + "widget=1&t=" + System.currentTimeMillis())
        .openConnection() as HttpURLConnection)
    conn.requestMethod = "GET"
    // 显式连接/读超时
    conn.connectTimeout = 10_000
    conn.readTimeout = 20_000
    // Redirects are not followed, so a 3xx response returns its own body.
    conn.instanceFollowRedirects = false
    conn.setRequestProperty("Cookie", cookie)
    conn.setRequestProperty("Accept", "application/json")
    // 请求头禁缓存
    conn.setRequestProperty("Cache-Control", "no-cache, no-store")
    conn.setRequestProperty("Pragma", "no-cache")
    conn.setRequestProperty("User-Agent", "ZCST-Android-Widget/1")
    conn.useCaches = false
    return try {
        val code = conn.responseCode
        if (code >= 500) throw IOException("后端 $code")
        val stream = if (code >= 400) conn.errorStream else conn.inputStream
        stream?.use { String(it.readBytes(), Charsets.UTF_8) }
    } finally {
        try {
            conn.disconnect()
        } catch (_: Exception) {
        }
    }
}
