/*
 * Runs a loopback HTTP/1.1 server for the app's web pages. start binds a socket and gives it to a
 * daemon accept thread, which hands each connection to a cached daemon pool; there handle and
 * exchange parse one request, answer it and close the socket. exchange checks the method and asks
 * UrlMap for a route, then serves a bundled asset, forwards to the current backend, or replies
 * 404. proxy copies selected headers and the body upstream and records the session cookie on the
 * backend object. It then returns either a buffered reply with rewritten Set-Cookie and Location
 * headers or a chunk-by-chunk event stream, and every reply announces Connection: close.
 */
package com.alvito.fee.core

import android.content.res.AssetManager
import com.alvito.fee.Backend
import com.alvito.fee.BuildConfig
import com.alvito.fee.Const
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 移动端本地回环 HTTP 服务。
 *
 * 监听 127.0.0.1；静态资源仅从内置 assets/www 提供，其余请求由 [UrlMap] 判定后
 * 直连后端转发，并把后端的 Set-Cookie / Location 处理后回给页面。
 * 请求体限制 2MB；线程池使用守护线程。
 */
class LocalServer(
    private val assets: AssetManager,
    private val backend: () -> Backend,
    private val port: Int = Const.LOCAL_PORT
) {
    /**
     * running gates the accept loop; stop clears it before closing the socket, so the resulting
     * accept failure ends the loop instead of being retried.
     */
    @Volatile var running = false
        private set
    @Volatile var boundPort = 0      // start() 实际绑定的端口；监听成功前 0
        private set
    @Volatile private var serverSocket: ServerSocket? = null
    /**
     * Daemon threads let the process exit while connections are still open; the cached pool adds
     * threads as concurrent connections need them.
     */
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "zcst-http").apply { isDaemon = true }
    }
    /**
     * Optional sink for status and error messages; while it is null, log does nothing.
     */
    var logger: ((String) -> Unit)? = null

    private fun log(msg: String) { logger?.invoke(msg) }

    /**
     * Returns true if already running or if binding succeeds; on any failure the half-made socket
     * is closed, running stays false and false is returned.
     */
    fun start(): Boolean {
        if (running) return true
        // made keeps the socket reachable from the catch block even when bind throws before
        // serverSocket is assigned.
        var made: ServerSocket? = null
        return try {
            val s = ServerSocket().also { made = it }
            // reuseAddress lets a restart bind the same port while old connections linger in
            // TIME_WAIT.
            s.reuseAddress = true
            // 只绑定回环地址，backlog 设为 64。
            s.bind(InetSocketAddress(InetAddress.getByName(Const.LOCAL_HOST), port), 64)
            serverSocket = s
            boundPort = s.localPort
            // running is set before the accept thread starts, so its loop condition already holds
            // on first check.
            running = true
            Thread({ acceptLoop(s) }, "zcst-http-accept").apply { isDaemon = true; start() }
            log("本地服务已启动 ${Const.homeUrl(boundPort)}")
            true
        } catch (e: Exception) {
            try { made?.close() } catch (_: Exception) {}
            log("本地服务启动失败: ${e.javaClass.simpleName} ${e.message}")
            false
        }
    }

    /**
     * Closing the socket makes a blocked accept throw, which ends acceptLoop; connections already
     * handed to the pool finish on their own.
     */
    fun stop() {
        running = false
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (running) {
            // Any accept failure, including the one stop causes, ends the loop.
            val sock = try { ss.accept() } catch (_: Exception) { break }
            // If the pool rejects the task, no handler owns the socket, so it is closed here.
            try { pool.execute { handle(sock) } } catch (_: Exception) { closeQuietly(sock) }
        }
    }

    private fun handle(sock: Socket) {
        try {
            // The 30-second read timeout keeps a silent client from holding a pool thread; it
            // surfaces as the exception caught below.
            sock.soTimeout = 30_000
            sock.tcpNoDelay = true
            val input = BufferedInputStream(sock.getInputStream(), 8192)
            val out = BufferedOutputStream(sock.getOutputStream(), 8192)
            try {
                exchange(input, out)
            } finally {
                // The flush runs even when exchange throws, so a partly written reply still leaves
                // before the socket closes.
                try { out.flush() } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            // 连接级出错（读超时 / 解析）：不影响其它连接。
            log("连接出错: ${e.javaClass.simpleName} ${e.message}")
        } finally {
            closeQuietly(sock)
        }
    }

    private fun exchange(input: InputStream, out: OutputStream) {
        // A connection closed before any request line gets no reply at all.
        val requestLine = HttpParse.readLine(input) ?: return
        val rl = HttpParse.parseRequestLine(requestLine)
        if (rl == null) {
            writeText(out, 400, "Bad Request", "bad request line")
            return
        }
        val headers = ArrayList<HttpParse.Head>(16)
        while (true) {
            val line = HttpParse.readLine(input) ?: break
            if (line.isEmpty()) break
            HttpParse.splitHeader(line)?.let { headers.add(it) }
            // Reading stops once more than 120 headers are kept; lines splitHeader rejects do not
            // count toward the limit.
            if (headers.size > 120) break
        }
        val req = HttpParse.Req(rl.method, rl.target, rl.version, headers)

        // CORS 预检：直接应答 204，不转发。
        if (req.method == "OPTIONS") {
            writeText(out, 204, "No Content", "")
            return
        }
        if (req.method !in ALLOWED_METHODS) {
            writeText(out, 405, "Method Not Allowed", "method not allowed")
            return
        }

        val len = req.contentLength()
        // 2,097,152 bytes is 2 MiB; the check comes before allocation, so readExact never sees a
        // larger length.
        if (len > 2_097_152) {
            writeText(out, 413, "Payload Too Large", "body too large")
            return
        }
        val body: ByteArray? = if (len > 0) readExact(input, len) else null
        // A client that disconnects mid-body gets nothing back, since the connection is already
        // gone.
        if (len > 0 && body == null) return

        // 路由：由 UrlMap 判定为静态资源、转发或拒绝。
        when (val route = UrlMap.resolve(req.target)) {
            is Route.Asset -> serveAsset(out, route.rel)
            is Route.Proxy -> proxy(out, req, body)
            is Route.Deny -> {
                log("拒绝: ${req.target}（${route.reason}）")
                writeText(out, 404, "Not Found", "not found")
            }
        }
    }

    /** 读固定长度请求体；不足（客户端半路断开）返回 null。 */
    private fun readExact(input: InputStream, len: Int): ByteArray? {
        val buf = ByteArray(len)
        var read = 0
        while (read < len) {
            val n = input.read(buf, read, len - read)
            // read gives -1 at end of stream; 0 is treated the same so the loop cannot spin.
            if (n <= 0) return null
            read += n
        }
        return buf
    }

    private fun serveAsset(out: OutputStream, rel: String) {
        val data = try {
            // use closes the asset stream even when reading throws; any failure becomes the 404
            // below.
            assets.open("${Const.ASSET_ROOT}/$rel").use { it.readBytes() }
        } catch (_: Exception) {
            null
        }
        if (data == null) {
            writeText(out, 404, "Not Found", "not found")
            return
        }
        writeResponse(out, 200, "OK", data, Mime.of(rel), emptyList())
    }

    private fun proxy(out: OutputStream, req: HttpParse.Req, body: ByteArray?) {
        val url: URL = try {
            URL(backend().baseUrl + req.target)
        } catch (_: Exception) {
            writeText(out, 400, "Bad Request", "bad target")
            return
        }
        // Event-stream requests get no read timeout, since such a stream can stay idle for long
        // stretches.
        val isSse = req.header("Accept")?.contains("text/event-stream", ignoreCase = true) == true
        var conn: HttpURLConnection? = null
        try {
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = req.method
            // Redirects go back to the page with Location made relative instead of being followed
            // here.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 15_000
            conn.readTimeout = if (isSse) 0 else 90_000
            // 转发必要的请求头：Cookie（会话）/ Content-Type / Accept / UA。
            for (h in FORWARD_HEADERS) {
                req.header(h)?.takeIf { it.isNotBlank() }?.let { conn.setRequestProperty(h, it) }
            }
            val ua = req.header("User-Agent") ?: ""
            // This replaces the User-Agent copied in the loop above; with no page agent, trim
            // drops the leading space.
            conn.setRequestProperty("User-Agent", "$ua ZCST-Android/${BuildConfig.VERSION_NAME}".trim())

            // GET and HEAD never send a body upstream even if one arrived; fixed-length mode
            // streams the bytes instead of buffering them.
            if (body != null && req.method != "GET" && req.method != "HEAD") {
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }

            // 记下请求带来的会话 Cookie。
            captureSessionCookie(req)
            // responseCode sends the request and reads the status; connection failures from here
            // on become the 502 below.
            val code = conn.responseCode
            // 登出成功后清空保存的会话 Cookie。
            if (code in 200..299 && req.target.startsWith("/api/auth/logout")) {
                backend().sessionCookie = ""
            }
            val ct = conn.contentType
            // Streaming is chosen if either the page asked for events or the backend answered with
            // an event-stream type.
            if (isSse || ct?.contains("text/event-stream", true) == true) {
                streamBack(out, conn, code, ct)
            } else {
                // errorStream can be null for error codes, and a failed read gives an empty body
                // rather than a 502.
                val data = try {
                    (if (code >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
                } catch (_: Exception) { ByteArray(0) }
                // Set-Cookie 去掉 Secure/SameSite=None、Location 改为相对路径后回给页面。
                writeResponse(out, code, reasonOf(code), data,
                    ct ?: "application/json; charset=utf-8", responseHeaders(conn), noStore = true)
            }
        } catch (e: Exception) {
            log("转发失败 ${req.target}: ${e.javaClass.simpleName} ${e.message}")
            // The 502 body is JSON with ok false and the exception's class name.
            writeText(out, 502, "Bad Gateway",
                """{"ok":false,"error":"连不上后端服务器（${e.javaClass.simpleName}）"}""",
                "application/json; charset=utf-8")
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /** 目标为 /api/ 且请求 Cookie 头含 zcst_sid 时，把该 Cookie 存为后端会话 Cookie（有变化才写）。 */
    private fun captureSessionCookie(req: HttpParse.Req) {
        if (!req.target.startsWith("/api/")) return
        val sc = req.header("Cookie") ?: return
        if (!sc.contains("zcst_sid=")) return            // 非会话 cookie：不存
        if (backend().sessionCookie != sc) backend().sessionCookie = sc
    }

    /** 把上游 Set-Cookie（去 Secure/SameSite=None）与 Location（绝对后端 URL → 相对路径）
     *  透给页面；其余上游头丢弃。 */
    private fun responseHeaders(conn: HttpURLConnection): List<Pair<String, String>> {
        val extra = ArrayList<Pair<String, String>>(4)
        // Header names match in any case, as HttpParse.Req.header does for requests.
        val fields = conn.headerFields
        fun field(name: String) = fields.entries.firstOrNull { it.key.equals(name, true) }?.value
        // Each Set-Cookie value becomes its own header line, since cookies cannot be merged into
        // one.
        field("Set-Cookie")?.forEach { sanitizeSetCookie(it)?.let { s -> extra.add("Set-Cookie" to s) } }
        // Only the first Location value is forwarded.
        field("Location")?.firstOrNull()?.let { extra.add("Location" to relativize(it)) }
        return extra
    }

    /** 清洗 Set-Cookie：去掉 Secure 与 SameSite=None 属性，其余属性按原顺序保留；空白输入返回 null。 */
    fun sanitizeSetCookie(raw: String): String? {
        if (raw.isBlank()) return null
        // Example: "sid=1; Path=/; Secure; SameSite=None" becomes "sid=1; Path=/"; empty segments
        // from doubled semicolons are dropped.
        val attrs = raw.split(';').map { it.trim() }.filter { it.isNotEmpty() }
        if (attrs.isEmpty()) return null
        // If every attribute is removed, e.g. raw "Secure", the result is an empty string, not
        // null.
        return attrs.filterNot { it.equals("Secure", true) || it.equals("SameSite=None", true) }
            .joinToString("; ")
    }

    /** Location 绝对地址 → 相对路径（同源导航）；外部域保持原样。 */
    fun relativize(location: String): String {
        val base = backend().baseUrl
        return if (location.startsWith(base)) location.substring(base.length).ifEmpty { "/" } else location
    }

    /** SSE 透传：逐块读取上游转发，不缓冲，写失败（浏览器端关）收流。 */
    private fun streamBack(out: OutputStream, conn: HttpURLConnection, code: Int, contentType: String?) {
        val sb = StringBuilder()
        // No Content-Length is sent; the client reads until the socket closes, which Connection:
        // close announces.
        sb.append("HTTP/1.1 ").append(code).append(' ').append(reasonOf(code)).append("\r\n")
        sb.append("Content-Type: ").append(contentType ?: "text/event-stream; charset=utf-8").append("\r\n")
        sb.append("Cache-Control: no-store\r\n")
        sb.append("X-Accel-Buffering: no\r\n")
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        // Headers are flushed before any upstream byte arrives, so the page's event source opens
        // at once.
        out.flush()
        val upstream: InputStream? = try {
            if (code >= 400) conn.errorStream else conn.inputStream
        } catch (_: Exception) { null }
        // With no upstream body, the page gets headers only and the socket then closes.
        if (upstream == null) return
        val buf = ByteArray(4096)
        try {
            while (true) {
                val n = upstream.read(buf)
                if (n <= 0) break
                out.write(buf, 0, n)
                out.flush()   // 立即刷出，实现浏览器侧真正的流式
            }
        } catch (_: Exception) {
            // 流中断（连接被关 / 上游结束）：正常收流。
        } finally {
            try { upstream.close() } catch (_: Exception) {}
        }
    }

    private fun writeResponse(
        out: OutputStream, status: Int, reason: String, body: ByteArray,
        contentType: String, extraHeaders: List<Pair<String, String>>,
        noStore: Boolean = false
    ) {
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
        sb.append("Content-Type: ").append(contentType).append("\r\n")
        sb.append("Content-Length: ").append(body.size).append("\r\n")
        // 无论 noStore 取值，响应一律带 no-store。
        if (noStore) {
            sb.append("Cache-Control: no-store\r\n")
        } else {
            sb.append("Cache-Control: no-store\r\n")
        }
        // Extra headers are written verbatim; the only caller passing any sends cleaned Set-Cookie
        // and relativized Location values.
        extraHeaders.forEach { (n, v) -> sb.append(n).append(": ").append(v).append("\r\n") }
        sb.append("Connection: close\r\n\r\n")
        // ISO-8859-1 maps each header character to one byte; the body bytes follow unchanged.
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        if (body.isNotEmpty()) out.write(body)
        out.flush()
    }

    private fun writeText(out: OutputStream, status: Int, reason: String, text: String,
                          contentType: String = "text/plain; charset=utf-8") {
        // Text bodies are UTF-8 while headers are Latin-1, so non-ASCII text such as the 502
        // message belongs in the body.
        val data = text.toByteArray(Charsets.UTF_8)
        writeResponse(out, status, reason, data, contentType, emptyList())
    }

    private fun closeQuietly(s: Closeable?) { try { s?.close() } catch (_: Exception) {} }

    companion object {
        /**
         * OPTIONS is answered before this check; any other method, e.g. CONNECT or TRACE, gets
         * 405.
         */
        private val ALLOWED_METHODS = setOf("GET", "POST", "PUT", "DELETE", "HEAD", "PATCH")
        /**
         * Only these page headers reach the backend; all others are dropped.
         */
        private val FORWARD_HEADERS = listOf("Cookie", "Content-Type", "Accept", "Accept-Language", "User-Agent")

        /**
         * Codes not listed get the phrase Status, e.g. 418 goes out as "418 Status".
         */
        fun reasonOf(code: Int): String = when (code) {
            200 -> "OK"
            201 -> "Created"
            204 -> "No Content"
            301 -> "Moved Permanently"
            302 -> "Found"
            303 -> "See Other"
            304 -> "Not Modified"
            307 -> "Temporary Redirect"
            308 -> "Permanent Redirect"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            413 -> "Payload Too Large"
            429 -> "Too Many Requests"
            500 -> "Internal Server Error"
            502 -> "Bad Gateway"
            503 -> "Service Unavailable"
            else -> "Status"
        }
    }
}
