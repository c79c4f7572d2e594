/*
 * Supports the app-update flow without doing any HTTP itself: it builds the manifest address from
 * a base URL, parses the manifest JSON into an UpdateInfo, compares version codes, resolves the
 * download address and checks the SHA-256 of the downloaded bytes. It also formats size and age
 * strings for the UI. The object keeps no state. isNewer takes the result of parse, and verify
 * receives the digest that parse has already lowercased and cut to 64 characters.
 */
package com.alvito.fee.core

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * 应用更新元数据:拼清单地址、解析清单、比较版本、拼下载地址、校验 SHA256。
 *
 * 字段对照 [UpdateInfo]。HTTP 请求交给调用方。
 */
object UpdateMeta {

    /** 后端清单路径。客户端把 base + 此 path 拼起来就是完整 URL。 */
    const val PATH = "/api/update/latest"

    /** 拼完整 URL。 */
    fun manifestUrl(baseUrl: String): String =
        baseUrl.trimEnd('/') + PATH

    /**
     * 把 JSON 字符串解成 [UpdateInfo];解析失败返回 null。
     * 必填字段:versionCode(>0)、url(非空)。
     */
    fun parse(json: String?): UpdateInfo? {
        if (json.isNullOrBlank()) return null
        // Malformed JSON returns null instead of throwing. A missing or non-positive versionCode
        // and an empty url are rejected the same way.
        val o = try { JSONObject(json) } catch (_: Exception) { return null }
        val code = o.optInt("versionCode", 0)
        if (code <= 0) return null
        val url = o.optString("url", "").trim()
        if (url.isEmpty()) return null
        // Optional fields are trimmed and capped: versionName at 32 chars, url at 400, sha256 at
        // 64 and notes at 1500. A negative size becomes 0, and any channel other than beta, in any
        // letter case, becomes stable.
        return UpdateInfo(
            versionCode = code,
            versionName = o.optString("versionName", "").trim().take(32),
            url = url.take(400),
            size = o.optLong("size", 0L).coerceAtLeast(0L),
            sha256 = o.optString("sha256", "").trim().lowercase().take(64),
            notes = o.optString("notes", "").trim().take(1500),
            channel = if (o.optString("channel", "stable").equals("beta", ignoreCase = true)) "beta" else "stable",
            force = o.optBoolean("force", false)
        )
    }

    /**
     * 远端 versionCode 严格大于本地才算"有更新"。
     */
    fun isNewer(remote: UpdateInfo, currentCode: Int): Boolean =
        remote.versionCode > currentCode

    /**
     * 把服务端 [url] 字段解成客户端可用的下载 URL。
     *  - 完整 URL(含 http/https scheme)直接返回;
     *  - 其余视为相对路径,接到 [baseUrl] 上。
     */
    fun resolveUrl(baseUrl: String, url: String): String {
        val u = url.trim()
        if (u.startsWith("https://", true) || u.startsWith("http://", true)) return u
        val base = baseUrl.trimEnd('/')
        // A leading slash on the path is reused rather than doubled, so base b/ with a.apk and
        // base b with /a.apk both give b/a.apk.
        return if (u.startsWith("/")) base + u else "$base/$u"
    }

    /**
     * 校验下载得到的整包 SHA-256 与清单声明一致。
     * expected 为空时返回 null,表示不校验。
     * 一致时返回 null、不一致时返回错误说明文案(直接给到 UI)。
     */
    fun verify(fileBytes: ByteArray, expectedSha256: String): String? {
        if (expectedSha256.isBlank()) return null
        val actual = try {
            MessageDigest.getInstance("SHA-256").digest(fileBytes)
                .joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            return "算不出校验值"
        }
        // The expected value is lowercased before comparing, so an uppercase hex digest in the
        // manifest still matches.
        return if (actual != expectedSha256.lowercase()) {
            "下载不完整（校验值对不上）。请重试，或换个网络再试一次。"
        } else null
    }

    /** 给 UI 用的体积文案:0/<1KB → "",MB 以下返回 KB 数,否则一位小数的 MB 数。 */
    fun humanSize(bytes: Long): String {
        if (bytes <= 0L) return ""
        // Example: 1,572,864 bytes gives 1.5; Locale.US keeps a dot as the decimal separator.
        if (bytes >= 1024L * 1024L) return "%.1f".format(Locale.US, bytes / 1024.0 / 1024.0)
        // Sizes from 1 B to 1023 B give an empty string. Integer division truncates, so 2048 and
        // 3000 bytes both give 2.
        if (bytes < 1024L) return ""
        return "${bytes / 1024}"
    }

    /**
     * 简短时间差:<1 分钟 → "刚刚";<1 小时 → 分钟数;<1 天 → 小时数;否则天数。
     * 非法输入(thenMs <= 0)→ "".
     */
    fun humanAgo(nowMs: Long, thenMs: Long): String {
        if (thenMs <= 0L) return ""
        val d = nowMs - thenMs
        if (d < 60_000L) return "刚刚"
        if (d < 3_600_000L) return "${d / 60_000}"
        // Example: a gap of 7,200,000 ms gives 2 hours. A thenMs later than nowMs makes d negative
        // and returns the just-now text.
        if (d < 24 * 3_600_000L) return "${d / 3_600_000}"
        return "${d / (24 * 3_600_000L)}"
    }
}
