package com.alvito.fee.core

import java.io.IOException
import java.io.InputStream
import java.io.ByteArrayOutputStream
import java.net.URLDecoder

/** [LocalServer] 的 HTTP/1.1 请求头解析。 */
object HttpParse {
    /** 单行上限；超出视为坏请求。 */
    const val MAX_LINE = 8192

    data class RequestLine(val method: String, val target: String, val version: String)

    data class Head(val name: String, val value: String)

    class Req(val method: String, val target: String, val version: String, val headers: List<Head>) {
        /** 按名字（不分大小写）取第一个头的值。 */
        fun header(name: String): String? = headers.firstOrNull { it.name.equals(name, true) }?.value

        /** Content-Length；缺失、非法或负数为 0，超出 Int 时取 Int.MAX_VALUE。 */
        fun contentLength(): Int =
            header("Content-Length")?.trim()?.toLongOrNull()?.coerceIn(0L, Int.MAX_VALUE.toLong())?.toInt() ?: 0
    }

    /** 读一行（去掉 CRLF）；流结束且一个字节都没读到时返回 null。 */
    fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream(128)
        while (true) {
            val b = input.read()
            if (b < 0) return if (buf.size() == 0) null else buf.toString("ISO-8859-1")
            if (b == '\n'.code) break
            if (buf.size() >= MAX_LINE) throw IOException("line too long")
            buf.write(b)
        }
        return buf.toString("ISO-8859-1").removeSuffix("\r")
    }

    /** "GET /a HTTP/1.1" → 三段；段数不对、方法不是大写字母或版本不是 HTTP/ 时为 null。 */
    fun parseRequestLine(line: String): RequestLine? {
        val parts = line.trim().split(' ')
        if (parts.size != 3) return null
        val (method, target, version) = parts
        if (method.isEmpty() || !method.all { it in 'A'..'Z' }) return null
        if (target.isEmpty() || !version.startsWith("HTTP/")) return null
        return RequestLine(method, target, version)
    }

    /** "Name: value" → [Head]；没有冒号或名字为空时为 null。 */
    fun splitHeader(line: String): Head? {
        val i = line.indexOf(':')
        if (i <= 0) return null
        val name = line.substring(0, i).trim()
        if (name.isEmpty()) return null
        return Head(name, line.substring(i + 1).trim())
    }
}

/** [UrlMap] 给出的去向。 */
sealed class Route {
    /** 从 assets/www 下的 [rel] 提供。 */
    data class Asset(val rel: String) : Route()
    /** 转发给后端。 */
    object Proxy : Route()
    data class Deny(val reason: String) : Route()
}

/** 请求目标 → 去向：/api/ 转发后端，其余从 assets/www 提供，跳出资源目录的拒绝。 */
object UrlMap {
    fun resolve(target: String): Route {
        val path = target.substringBefore('?').substringBefore('#')
        if (!path.startsWith("/")) return Route.Deny("not a path")
        if (path == "/api" || path.startsWith("/api/")) return Route.Proxy
        val decoded = try {
            URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")
        } catch (_: Exception) {
            return Route.Deny("bad encoding")
        }
        if (decoded.contains('\\') || decoded.contains('\u0000')) return Route.Deny("bad char")
        if (decoded.split('/').any { it == ".." || it == "." }) return Route.Deny("leaves asset root")
        val rel = decoded.removePrefix("/")
        return Route.Asset(if (rel.isEmpty() || rel.endsWith("/")) rel + "index.html" else rel)
    }
}

/** 按扩展名给 Content-Type。 */
object Mime {
    private val TYPES = mapOf(
        "html" to "text/html; charset=utf-8", "htm" to "text/html; charset=utf-8",
        "js" to "application/javascript; charset=utf-8", "mjs" to "application/javascript; charset=utf-8",
        "css" to "text/css; charset=utf-8", "json" to "application/json; charset=utf-8",
        "txt" to "text/plain; charset=utf-8", "svg" to "image/svg+xml", "png" to "image/png",
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp",
        "ico" to "image/x-icon", "woff" to "font/woff", "woff2" to "font/woff2", "ttf" to "font/ttf",
        "wasm" to "application/wasm"
    )

    fun of(rel: String): String =
        TYPES[rel.substringAfterLast('/').substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
}
