/*
 * Checks a remote manifest for a newer build, downloads and verifies the APK, and hands it to the
 * system installer, with every network call run on one background thread and every result posted
 * back to the main thread. check fetches and parses the manifest and turns it into a CheckResult.
 * shouldAutoCheck and shouldPrompt use the check time and ignored version code kept in shared
 * preferences. download writes to a temporary file, verifies it and renames it, and only a File
 * returned by download is meant to go to install. openInstallPermission covers the case where
 * install reports that the permission is missing.
 */
package com.alvito.fee.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.alvito.fee.Backend
import com.alvito.fee.BuildConfig
import com.alvito.fee.Const
import com.alvito.fee.core.UpdateFlow
import com.alvito.fee.core.UpdateInfo
import com.alvito.fee.core.UpdateMeta
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.SSLException

/**
 * 自更新的引擎。三件事：**查**、**下载校验**、**装**。
 *
 * 下下来的 APK 必须先 [UpdateMeta.verify] 过、再改成正式的名字，之后才能交给安装器。
 *
 * 网络用 java.net.HttpURLConnection，查和下载走同一条。
 */
object UpdateManager {

    /**
     * Timeouts are in milliseconds and are shared by the manifest request in getText and the APK
     * request in download.
     */
    private const val CONNECT_TIMEOUT = 15_000
    private const val READ_TIMEOUT = 30_000

    /**
     * A single worker runs checks and downloads one after another, so two downloads never write to
     * the same part file at once; the daemon flag keeps this thread from holding the process open.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "zcst-update").apply { isDaemon = true }
    }
    /**
     * All callbacks are posted through this handler, so callers may touch the UI directly in
     * onDone and onProgress.
     */
    private val main = Handler(Looper.getMainLooper())

    private const val DIR = "update"
    private const val K_LAST_CHECK = "update_last_check"
    private const val K_IGNORED = "update_ignored_code"

    /**
     * 查一次。回调在主线程。
     *
     * 连不上、解析不动、更新源挂了，都是 [CheckResult.Failed]。
     */
    fun check(
        context: Context,
        baseUrl: String,
        onDone: (CheckResult) -> Unit,
    ) {
        // The application context is used so the queued task does not hold on to the caller's
        // Activity.
        val ctx = context.applicationContext
        io.execute {
            val result = try {
                // The session cookie from Backend goes along with the request; getText drops the
                // header when the cookie is blank.
                val text = getText(UpdateMeta.manifestUrl(baseUrl), cookie = Backend(ctx).sidCookie())
                val info = UpdateMeta.parse(text)
                when {
                    info == null -> CheckResult.Failed("更新源返回的内容读不懂")
                    UpdateMeta.isNewer(info, BuildConfig.VERSION_CODE) -> CheckResult.Newer(info)
                    else -> CheckResult.UpToDate(info.versionName)
                }
            } catch (e: Exception) {
                // Any exception, including a parse or HTTP error, becomes Failed with a
                // user-facing message from explain.
                CheckResult.Failed(explain(e))
            }
            // 只有查成功（不论有没有新版）才记下这次查询的时间
            if (result !is CheckResult.Failed) markChecked(ctx)
            main.post { onDone(result) }
        }
    }

    /**
     * Before the first successful check, lastCheckedAt returns 0, so UpdateFlow sees a check time
     * at the epoch.
     */
    fun shouldAutoCheck(context: Context, checkedThisSession: Boolean): Boolean =
        UpdateFlow.shouldCheckOnForeground(
            now = System.currentTimeMillis(),
            lastCheckedAt = lastCheckedAt(context),
            checkedThisSession = checkedThisSession,
        )

    /**
     * The ignored code is 0 when nothing has been ignored, and info.force is passed along for
     * UpdateFlow to weigh against it.
     */
    fun shouldPrompt(context: Context, info: UpdateInfo): Boolean =
        UpdateFlow.shouldPrompt(info.versionCode, ignoredCode(context), info.force)

    fun lastCheckedAt(context: Context): Long =
        prefs(context).getLong(K_LAST_CHECK, 0L)

    private fun markChecked(context: Context) {
        // apply writes asynchronously, so a read right after this call still sees the new value in
        // memory.
        prefs(context).edit().putLong(K_LAST_CHECK, System.currentTimeMillis()).apply()
    }

    /**
     * Only one ignored version code is stored, and each call to ignore overwrites the previous
     * one.
     */
    fun ignoredCode(context: Context): Int = prefs(context).getInt(K_IGNORED, 0)

    /** 「先忽略这版」：记下被忽略的版本号。 */
    fun ignore(context: Context, code: Int) {
        prefs(context).edit().putInt(K_IGNORED, code).apply()
    }

    /**
     * 把新版下下来、校验好、放在应用缓存目录里。成功给文件，失败给原因。
     *
     * 下到 `.part` 再改名——校验不过的文件绝不能留一个象样的名字。
     */
    fun download(
        context: Context,
        baseUrl: String,
        info: UpdateInfo,
        onProgress: (percent: Int) -> Unit,
        onDone: (File?, error: String?) -> Unit,
    ) {
        val ctx = context.applicationContext
        io.execute {
            var conn: HttpURLConnection? = null
            try {
                val url = UpdateMeta.resolveUrl(baseUrl, info.url)
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = CONNECT_TIMEOUT
                    readTimeout = READ_TIMEOUT
                    instanceFollowRedirects = true
                    setRequestProperty("Accept", "*/*")
                    setRequestProperty("User-Agent", userAgent())
                }
                // Reading responseCode sends the request and follows redirects first, so the
                // status checked here belongs to the final response.
                val code = conn.responseCode
                if (code >= 400) throw IOException("更新包取不到（HTTP $code）")
                // contentLengthLong is -1 when the server sends no length; in that case no
                // progress is posted and the length check after the loop is skipped.
                val total = conn.contentLengthLong

                // The mkdirs result is not checked; if the directory is missing, FileOutputStream
                // throws and the catch below reports it.
                val dir = File(ctx.cacheDir, DIR).apply { mkdirs() }
                // The fixed name means each new download truncates whatever an earlier attempt
                // left behind.
                val part = File(dir, "download.part")
                val dest = File(dir, apkName(info))

                var done = 0L
                // Starting at -2 means the first computed percentage, even 0, differs and is
                // posted; a 10 MiB file read in 64 KiB chunks takes 160 reads but at most 101
                // posts.
                var lastMarked = -2 // 每个百分比只 post 一次，别几千次 post 进消息队列
                conn.inputStream.use { input ->
                    FileOutputStream(part).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            // read returns -1 at end of stream.
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) {
                                // The multiplication is done in Long before dividing: 5_242_880
                                // done of 10_485_760 total gives 524_288_000 / 10_485_760 = 50.
                                val pct = (done * 100 / total).toInt()
                                if (pct != lastMarked) {
                                    lastMarked = pct
                                    main.post { onProgress(pct) }
                                }
                            }
                        }
                        out.flush()
                    }
                }
                // A connection that ends early without an error is caught here instead of reaching
                // verification.
                if (total > 0 && done != total) throw IOException("只下到 $done/$total 字节")

                // verify receives the whole file; a non-null result is an error message, and the
                // part file is deleted so content that failed the hash never survives.
                val bytes = part.readBytes()
                UpdateMeta.verify(bytes, info.sha256)?.let { err ->
                    part.delete()
                    throw IOException(err)
                }
                // Removes a previous copy of the same version so the rename target is free.
                if (dest.exists()) dest.delete()
                if (!part.renameTo(dest)) throw IOException("存不下（存储空间不足？）")
                main.post { onDone(dest, null) }
            } catch (e: Exception) {
                main.post { onDone(null, explain(e)) }
            } finally {
                // A failure while disconnecting is swallowed so it cannot replace the result
                // already posted.
                try {
                    conn?.disconnect()
                } catch (_: Exception) {
                }
            }
        }
    }

    /** 每版一个文件名；没有版本名时用版本号。 */
    private fun apkName(info: UpdateInfo): String =
        "zcst-fee-" + (info.versionName.ifBlank { info.versionCode.toString() }) + ".apk"

    /** 本应用是否已被允许安装应用。 */
    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** 到「允许安装未知应用」的开关页。 */
    fun openInstallPermission(context: Context): Boolean {
        // Returns true when either settings screen was started and false only when both launches
        // threw.
        return try {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", context.packageName, null),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (_: Exception) {
            try {
                // 开关页打不开时，退到应用详情页
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * 拉起系统安装器。返回 null 表示已交出去；返回字符串是面向用户的失败原因。
     *
     * APK 通过 FileProvider 的 content:// URI 交出去，authority 用
     * [Context.getPackageName] 动态拼。
     *
     * FLAG_ACTIVITY_NEW_TASK：从非 Activity 的 context 发 intent 必须带上。
     */
    fun install(context: Context, file: File): String? {
        // The file is checked before the permission so a missing file is reported even when
        // installs are not yet allowed.
        if (!file.exists()) return "安装包已经不在了，请重新下载"
        if (!canInstall(context)) return "需要先允许本应用安装应用（系统设置里的一个开关）"
        return try {
            // The authority must match the FileProvider the app declares, and getUriForFile throws
            // for files outside its configured paths; the catch below reports that by exception
            // class name.
            val uri = FileProvider.getUriForFile(
                context, context.packageName + ".files", file,
            )
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // Without the read grant, the installer cannot open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            // null means the intent was started, not that installation succeeded.
            null
        } catch (e: Exception) {
            "拉不起安装器：" + e.javaClass.simpleName
        }
    }

    // ---- 网络与措辞 ----

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(Const.PREFS, Context.MODE_PRIVATE)

    /**
     * The same fixed User-Agent is sent on both the manifest and the APK requests.
     */
    private fun userAgent(): String = "ZcstFee/${BuildConfig.VERSION_NAME} (Android)"

    private fun getText(url: String, cookie: String = ""): String {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent())
                if (cookie.isNotBlank()) setRequestProperty("Cookie", cookie)
            }
            val code = conn.responseCode
            if (code >= 400) throw IOException("更新源返回 HTTP $code")
            // The whole body is read before the size limit is applied, so the 64 KiB check looks
            // at the full byte count.
            val body = conn.inputStream.use { it.readBytes() }
            // manifest 超过 64 KiB 就当出错
            if (body.size > 64 * 1024) throw IOException("更新源返回的内容太大")
            // The manifest is decoded as UTF-8 whatever charset the response declares.
            String(body, Charsets.UTF_8)
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Known network failures get fixed wording; otherwise the exception message is used, and a
     * null or empty message falls back to the exception class name.
     */
    private fun explain(e: Exception): String = when (e) {
        is UnknownHostException -> "连不上更新源（检查一下网络，或后端地址）"
        is SocketTimeoutException -> "更新源响应超时，稍后再试"
        is SSLException -> "更新源的安全连接没建立起来"
        else -> (e.message ?: "").ifEmpty { "检查更新失败（${e.javaClass.simpleName}）" }
    }

}
