/*
 * Keeps the backend base URL and the session cookie in private SharedPreferences, read fresh on
 * every property access. The companion's normalize cleans raw input before it is stored, and
 * validate runs normalize first and then checks the result, returning a message or null. sidCookie
 * splits the stored cookie header on ';' to pick out one entry.
 */
package com.alvito.fee

import android.content.Context
import android.content.SharedPreferences

/**
 * Backend base URL (user-configurable) and session cookie, both stored in
 * SharedPreferences.
 */
class Backend(context: Context) {

    /**
     * Uses the application context, so holding a Backend does not keep an Activity alive.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(Const.PREFS, Context.MODE_PRIVATE)

    /** Read/write the base URL; blank falls back to the default, writes store normalize(value). */
    var baseUrl: String
        get() = sp.getString(KEY_BASE, Const.DEFAULT_BACKEND)?.ifBlank { null }
            ?: Const.DEFAULT_BACKEND
        set(value) = sp.edit().putString(KEY_BASE, normalize(value)).apply()

    /** The full `Cookie` request-header string. */
    var sessionCookie: String
        get() = sp.getString(KEY_COOKIE, "") ?: ""
        set(value) = sp.edit().putString(KEY_COOKIE, value).apply()

    /** Extract only the `zcst_sid` part from [sessionCookie]; empty if absent. */
    fun sidCookie(): String =
        sessionCookie.split(';').map { it.trim() }.firstOrNull { it.startsWith("zcst_sid=") } ?: ""

    companion object {
        const val KEY_BASE = "backend_base"
        const val KEY_COOKIE = "session_cookie"

        /** Normalize raw user input: trim, prepend `https://` if no scheme, strip trailing `/`. */
        fun normalize(raw: String): String {
            var s = raw.trim()
            if (s.isEmpty()) return Const.DEFAULT_BACKEND
            if (!s.startsWith("http://", true) && !s.startsWith("https://", true)) {
                s = "https://$s"
            }
            while (s.endsWith("/")) s = s.dropLast(1)
            return s
        }

        /** Validate a base: must be http(s)://host[:port], no path or query-string; null = ok, otherwise an error message. */
        fun validate(raw: String): String? {
            // Checks the normalized form, so a missing scheme or trailing slashes never count as
            // errors.
            val s = normalize(raw)
            val rest = when {
                s.startsWith("https://", true) -> s.substring(8)
                s.startsWith("http://", true) -> s.substring(7)
                else -> return "要 http:// 或 https:// 开头"
            }
            if (rest.isEmpty()) return "缺少主机名"
            // Trailing slashes are already gone, so "a.com/" passes while "a.com/x" is rejected.
            if (rest.contains('/')) return "不要带路径（只填到域名或端口）"
            if (rest.contains('?')) return "不要带查询参数"
            if (rest.contains(' ')) return "不能有空格"
            if (rest.contains('@')) return "不要带用户名密码"
            // The host is the text before the first ':'; "a.com:8080" gives "a.com", and ":8080"
            // gives an empty host.
            val host = rest.substringBefore(':')
            if (host.isEmpty()) return "缺少主机名"
            // isLetterOrDigit also accepts non-ASCII letters and digits.
            if (!host.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' }) {
                return "主机名里有非法字符"
            }
            return null
        }
    }
}
