/*
 * Hosts the app's web UI in a full-screen WebView and connects that page to native features. The
 * page is served by a LocalServer on the loopback interface. onCreate wires the views, stores and
 * WebView, then boot starts the server once, records its port and loads the home URL. Meanwhile a
 * splash screen moves through stages until the page reports being painted or a timeout clears it.
 * Native results (picked files, CSV saves, scans, permission changes, open paths) go back to the
 * page through optional window.__zcst* functions called with evaluateJavascript. Fields hold each
 * request's state until its activity result arrives.
 */
package com.alvito.fee

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.alvito.fee.core.Credit
import com.alvito.fee.core.LocalServer
import com.alvito.fee.notify.AlertStore
import com.alvito.fee.notify.BatteryOpt
import com.alvito.fee.notify.CourseScheduler
import com.alvito.fee.notify.Notifier
import com.alvito.fee.ui.ScannerActivity
import com.alvito.fee.update.CheckResult
import com.alvito.fee.update.UpdateManager
import com.alvito.fee.update.UpdateUi
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var fallback: View
    private lateinit var fallbackBody: TextView
    private lateinit var splash: View
    private lateinit var splashStatus: TextView
    private lateinit var splashHint: TextView
    /**
     * The stage only increases, and setSplashStage ignores equal or lower values. Because this
     * starts at 0, setSplashStage(0) never changes the status text.
     */
    private var splashStage = 0
    private val splashHandler = Handler(Looper.getMainLooper())
    /**
     * The timeout runnable that force-clears the splash. boot replaces it on every call, so only
     * the latest timer can fire.
     */
    private var splashGuard: Runnable? = null
    /**
     * Set by clearSplash or showFallback. Once true, later stage changes and clears do nothing,
     * including after a retry from the fallback screen.
     */
    private var splashDone = false
    private lateinit var store: AlertStore
    private lateinit var backend: Backend
    private lateinit var scheduler: CourseScheduler
    private var server: LocalServer? = null
    /**
     * True after one auto update check in the current foreground stretch. onStop resets it.
     */
    private var checkedInForeground = false
    /**
     * 0 means the local server has not started. boot starts the server only while this is 0, and
     * isLocal accepts any loopback port while it is 0.
     */
    var localPort = 0
        private set
    /**
     * An empty string means nothing is waiting. deliverOpenPath empties it as soon as it sends the
     * path, so each path is dispatched at most once.
     */
    private var pendingOpenPath = ""
    private var pagePainted = false
    /**
     * Holds what Notifier.postWelcomeIsland returned, so a failed post is retried after
     * notification permission is granted.
     */
    var welcomeIslandPosted = false
        internal set
    /**
     * At most one chooser callback is kept. A new request or onDestroy answers the old one with
     * null.
     */
    private var pendingFileChooser: ValueCallback<Array<Uri>>? = null

    private data class PendingFileSave(val name: String, val bytes: ByteArray)

    /**
     * requestFileSave is synchronized and hands the launch to runOnUiThread, so it may run off the
     * main thread, while the save result clears this field on the main thread.
     */
    @Volatile
    private var pendingFileSave: PendingFileSave? = null

    /**
     * On a grant, this clears the store's fee-notified record and retries the welcome notification
     * if it has not been posted yet. It notifies the page whether the permission was granted or
     * denied.
     */
    private val notifyPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            store.clearFeeNotified()
            if (!welcomeIslandPosted) {
                welcomeIslandPosted = Notifier.postWelcomeIsland(this)
            }
        }
        notifyWebPermissionChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.web)
        fallback = findViewById(R.id.fallback)
        fallbackBody = findViewById(R.id.fallback_body)
        splash = findViewById(R.id.splash)
        splashStatus = findViewById(R.id.splash_status)
        splashHint = findViewById(R.id.splash_hint)
        bindSplashLegal()
        bindSplashSigner()
        findViewById<Button>(R.id.fallback_retry).setOnClickListener { boot() }

        // The function returns the flag as it was before this launch. On the very first launch it
        // returns false and the hint stays visible; on later launches it returns true and the hint
        // is hidden.
        val seenBefore = markFirstRunSeen()
        splashHint.visibility = if (seenBefore) View.GONE else View.VISIBLE

        store = AlertStore(this)
        backend = Backend(this)
        scheduler = CourseScheduler(this, store)

        // A null bundle means a fresh start. A recreated activity does not re-read the open path,
        // repost the welcome notification or ask for permission again.
        if (savedInstanceState == null) {
            pendingOpenPath = intent?.getStringExtra(Const.EXTRA_OPEN_PATH).orEmpty()
        }

        Notifier.ensureChannels(this)
        if (savedInstanceState == null) {
            welcomeIslandPosted = Notifier.postWelcomeIsland(this)
        }

        // The WebView, its clients and its JS interface must be set up before boot loads the first
        // URL.
        setUpWebView()
        setupInsets()
        registerBackHandler()

        if (savedInstanceState == null) {
            askNotificationPermissionOnFirstRun()
        }

        // 设置页要求重载时，稍后重新加载主页
        if (SettingsActivity.consumeReloadFlag()) {
            // Consuming the flag here means onResume will not see it on this start. The reload
            // runs 120 ms later, so boot below has already set localPort by then.
            web.postDelayed({ web.loadUrl(homeUrl()) }, 120)
        }

        boot()
    }

    /** 回到前台时按节流自动检查更新，有新版本则提示 */
    private fun maybeAutoCheckUpdate() {
        // Skipped while an update prompt or download flow is already active.
        if (UpdateUi.flowActive) return
        if (!UpdateManager.shouldAutoCheck(this, checkedInForeground)) return
        checkedInForeground = true
        UpdateManager.check(this, backend.baseUrl) { r ->
            if (r is CheckResult.Newer && UpdateManager.shouldPrompt(this, r.info)) {
                if (!isFinishing && !isDestroyed) UpdateUi.prompt(this, r.info)
            }
        }
    }

    /**
     * Also runs when the fallback retry button is pressed. The splash guard clears the splash
     * after SPLASH_MAX_MS (7 s) even if the page never reports being painted.
     */
    private fun boot() {
        setSplashStage(0)
        splashGuard?.let { splashHandler.removeCallbacks(it) }
        splashGuard = Runnable { clearSplash() }
        splashHandler.postDelayed(splashGuard!!, SPLASH_MAX_MS)

        // The server is started only once; later boots reuse the bound port. If start fails,
        // localPort stays 0, so the next retry tries again.
        if (localPort == 0) {
            val started = LocalServer(assets, { backend }, Const.LOCAL_PORT).apply {
                logger = { msg -> Log.i(TAG, msg) }
            }.also { server = it }
            if (!started.start()) {
                showFallback(getString(R.string.boot_failed_body, Const.LOCAL_PORT))
                return
            }
            localPort = started.boundPort
        }

        fallback.visibility = View.GONE
        web.visibility = View.VISIBLE
        setSplashStage(1)
        web.loadUrl(homeUrl())
    }

    private fun homeUrl(): String = Const.homeUrl(localPort)

    /**
     * Setting splashDone here makes the pending guard and any page callbacks leave the hidden
     * splash alone.
     */
    private fun showFallback(msg: String) {
        web.visibility = View.GONE
        splash.visibility = View.GONE
        splashDone = true
        fallback.visibility = View.VISIBLE
        fallbackBody.text = msg
    }

    /**
     * Credit decides whether the filing line shows and builds its HTML, which is rendered in
     * legacy mode.
     */
    private fun bindSplashLegal() {
        val legal = findViewById<TextView>(R.id.splash_legal)
        if (!Credit.visible("粤ICP备2026143516号")) {
            legal.visibility = View.GONE
        } else {
            legal.text = HtmlCompat.fromHtml(Credit.build("粤ICP备2026143516号"), HtmlCompat.FROM_HTML_MODE_LEGACY)
            legal.visibility = View.VISIBLE
            // 开屏上的公示仅作展示，不可点
            legal.isClickable = false
        }
    }

    /** 开屏底部的版本署名行，版本号填入字符串资源 `splash_signer`。 */
    private fun bindSplashSigner() {
        findViewById<TextView>(R.id.splash_signer).text =
            getString(R.string.splash_signer, BuildConfig.VERSION_NAME)
    }

    /**
     * For example, onPageCommitVisible and onPageFinished both pass 2; the second call is ignored
     * because 2 <= 2.
     */
    private fun setSplashStage(stage: Int) {
        if (splashDone || stage <= splashStage) return
        splashStage = stage
        splashStatus.setText(
            when (stage) {
                0 -> R.string.splash_step_boot
                1 -> R.string.splash_step_load
                else -> R.string.splash_step_settle
            }
        )
    }

    /**
     * Safe to call more than once. It cancels the guard so the timer cannot fire later, then fades
     * the splash out over 180 ms and hides it.
     */
    private fun clearSplash() {
        if (splashDone) return
        splashDone = true
        splashGuard?.let { splashHandler.removeCallbacks(it) }
        splashGuard = null
        splash.animate()
            .alpha(0f)
            .setDuration(SPLASH_FADE_MS)
            .withEndAction { splash.visibility = View.GONE }
            .start()
    }

    /**
     * Records that the page is ready, so open paths from later intents are delivered immediately.
     * It then flushes any path held since launch.
     */
    fun onPagePainted() {
        if (isFinishing || isDestroyed) return
        clearSplash()
        pagePainted = true
        deliverOpenPath()
    }

    // 已运行时带着新的打开路径进来：页面已绘制则立即派发，否则等绘制后再派发。
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val path = intent.getStringExtra(Const.EXTRA_OPEN_PATH).orEmpty()
        if (path.isEmpty()) return
        pendingOpenPath = path
        if (pagePainted) deliverOpenPath()
    }

    // 派发后清空，避免重复跳转。
    private fun deliverOpenPath() {
        // JSONObject.quote produces a quoted, escaped string literal, so the path stays a single
        // argument in the script. If the page has not defined __zcstOpenPath yet, the call does
        // nothing but the path is still cleared.
        val path = pendingOpenPath
        if (path.isEmpty()) return
        pendingOpenPath = ""
        val q = JSONObject.quote(path)
        try {
            web.evaluateJavascript("window.__zcstOpenPath && window.__zcstOpenPath($q);", null)
        } catch (_: Exception) {}
    }

    /**
     * Writes the flag only when it is missing and returns the old value.
     */
    private fun markFirstRunSeen(): Boolean {
        val sp = getSharedPreferences(Const.PREFS, MODE_PRIVATE)
        val seen = sp.getBoolean(KEY_SPLASH_SEEN, false)
        if (!seen) sp.edit().putBoolean(KEY_SPLASH_SEEN, true).apply()
        return seen
    }

    private fun setUpWebView() {
        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.setSupportZoom(false)
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.mediaPlaybackRequiresUserGesture = true
        s.javaScriptCanOpenWindowsAutomatically = false
        // 关闭 file:// 访问
        s.allowFileAccess = false
        // Content access stays on, while file and file-URL access are off.
        s.allowContentAccess = true
        s.allowUniversalAccessFromFileURLs = false
        s.allowFileAccessFromFileURLs = false
        // 不加载混合内容
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.setGeolocationEnabled(false)
        // 开启安全浏览
        s.safeBrowsingEnabled = true

        web.setBackgroundColor(getColor(R.color.window_bg))
        // The page reaches NativeBridge as window.ZcstNative.
        web.addJavascriptInterface(NativeBridge(this, store, backend), NativeBridge.JS_NAME)
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                if (isLocal(url)) return false // 交给 WebView 加载本服务器
                // Every non-loopback navigation is handed to another app and never loads inside
                // the WebView.
                openExternally(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                setSplashStage(2)
                // Tells the page that native calls are available, then tries to deliver a pending
                // open path in case the page can already take it.
                view.evaluateJavascript("window.__zcstNativeReady && window.__zcstNativeReady();", null)
                deliverOpenPath()
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
                setSplashStage(2)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of images, scripts and other subresources are ignored. Only a
                // main-frame failure replaces the UI with the fallback.
                if (!request.isForMainFrame) return
                showFallback("页面加载失败：${error.description}")
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // WebView expects every chooser callback to be answered, so the superseded one
                // gets null before it is replaced.
                pendingFileChooser?.onReceiveValue(null)
                pendingFileChooser = filePathCallback

                return try {
                    val intent = fileChooserParams.createIntent().apply {
                        type = "image/*"
                        putExtra(
                            Intent.EXTRA_ALLOW_MULTIPLE,
                            fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                        )
                        putExtra(
                            Intent.EXTRA_MIME_TYPES,
                            arrayOf("image/jpeg", "image/png", "image/webp")
                        )
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    fileChooserLauncher.launch(intent)
                    // Returning true tells WebView to wait for the callback. On failure the
                    // callback is answered with null right away and false is returned.
                    true
                } catch (e: Exception) {
                    Log.w(TAG, "打不开图片选择器", e)
                    pendingFileChooser = null
                    filePathCallback.onReceiveValue(null)
                    false
                }
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) = Unit

            // Page console output goes to logcat under the tag Zcst-Web. Returning true marks the
            // message as handled.
            override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                Log.i("$TAG-Web", "${msg.message()} @${msg.sourceId()}:${msg.lineNumber()}")
                return true
            }
        }

        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Third-party cookies are refused for this WebView only.
        cookies.setAcceptThirdPartyCookies(web, false)
    }

    /**
     * Registered in a property initializer so it exists before the activity starts, as the result
     * API requires. A result that arrives with no waiting callback is ignored.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = pendingFileChooser ?: return@registerForActivityResult
        pendingFileChooser = null

        // Cancelling yields null. clipData is preferred because multi-select returns there; for
        // example, picking 3 images gives 3 URIs, and a single pick falls back to data.
        val uris = if (result.resultCode != RESULT_OK) {
            null
        } else {
            val data = result.data
            val clip = data?.clipData
            val single = data?.data
            when {
                data != null && clip != null ->
                    Array(clip.itemCount) { index -> clip.getItemAt(index).uri }
                single != null -> arrayOf(single)
                else -> null
            }
        }
        callback.onReceiveValue(uris)
    }

    private fun isLocal(uri: Uri): Boolean {
        val host = uri.host ?: return false
        return (host == "127.0.0.1" || host == "localhost" || host == "::1")
            && (localPort == 0 || uri.port == -1 || uri.port == localPort)
    }

    private fun openExternally(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            Log.w(TAG, "打不开外部链接: $uri")
        }
    }

    /**
     * Padding and bottom margin are zeroed so the page draws under the system bars. Reassigning
     * layoutParams makes the margin change take effect. The insets are returned unconsumed.
     */
    private fun setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(web) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // 全屏 WebView：不留系统栏内边距和底部外边距
            v.setPadding(0, 0, 0, 0)
            (v.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
            v.layoutParams = v.layoutParams
            if (bars.bottom > 0 || bars.top > 0) v.requestApplyInsets()
            insets
        }
    }

    /** 设置状态栏颜色，并按颜色亮度切换状态栏图标明暗 */
    fun applySystemBarColor(hex: String) {
        // Uses weighted luminance with a threshold of 0.6. For example, #FFFFFF gives 1.0, which
        // is light, so the bar gets dark icons. #336699 gives (15.25 + 59.87 + 17.44) / 255 ≈
        // 0.36, which is dark, so it gets light icons.
        try {
            val color = Color.parseColor(hex)
            window.statusBarColor = color
            val isLight = (0.299 * Color.red(color) +
                0.587 * Color.green(color) +
                0.114 * Color.blue(color)) / 255.0 > 0.6
            WindowCompat.getInsetsController(window, window.decorView)
                .isAppearanceLightStatusBars = isLight
        } catch (_: Exception) { /* 坏颜色串兜底忽略，别因为样式问题崩 */ }
    }

    /** 把网页导出的 CSV 交给系统保存器写入；限制类型与体积，同一时间只处理一个。 */
    @Synchronized
    fun requestFileSave(fileName: String?, mime: String?, base64: String?): Boolean {
        // Only one save at a time; a second request is refused until the first finishes. The MIME
        // type is lowercased and its parameters dropped, so "Text/CSV; charset=utf-8" becomes
        // "text/csv".
        if (pendingFileSave != null) return false
        val normalizedMime = mime.orEmpty().lowercase().substringBefore(';').trim()
        if (normalizedMime !in CSV_MIME_TYPES) return false
        val encoded = base64.orEmpty().trim()
        // The text length is checked before decoding so oversized input is never decoded. 12 Mi
        // chars could still decode to about 9 MiB, so the byte-size check below still applies.
        if (encoded.isEmpty() || encoded.length > MAX_EXPORT_BASE64_CHARS) return false
        val bytes = try {
            Base64.decode(encoded, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            return false
        }
        if (bytes.isEmpty() || bytes.size > MAX_EXPORT_BYTES) return false

        // Path separators, reserved characters and control characters become underscores, and the
        // name is cut to 120 characters before ".csv" is added. For example, "a/b:c" becomes
        // "a_b_c.csv", and a blank name gets the default.
        val safeName = fileName.orEmpty()
            .replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_")
            .trim()
            .take(120)
            .ifBlank { "报名名单.csv" }
            .let { if (it.endsWith(".csv", ignoreCase = true)) it else "$it.csv" }
        pendingFileSave = PendingFileSave(safeName, bytes)
        runOnUiThread {
            try {
                fileSaveLauncher.launch(safeName)
            } catch (error: Exception) {
                pendingFileSave = null
                Log.w(TAG, "打不开系统保存器", error)
                notifyWebFileSaveResult(
                    ok = false,
                    name = safeName,
                    error = error.message ?: "无法打开系统保存器"
                )
            }
        }
        // True only means the system saver was requested. The actual outcome reaches the page
        // later through __zcstNativeFileSaveResult.
        return true
    }

    private val fileSaveLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        val payload = pendingFileSave ?: return@registerForActivityResult
        pendingFileSave = null
        if (uri == null) {
            notifyWebFileSaveResult(ok = false, name = payload.name, cancelled = true)
            return@registerForActivityResult
        }
        try {
            contentResolver.openOutputStream(uri, "w")?.use { stream ->
                stream.write(payload.bytes)
                stream.flush()
            } ?: throw IllegalArgumentException("系统没有提供可写入的文件")
            notifyWebFileSaveResult(ok = true, name = payload.name)
        } catch (error: Exception) {
            Log.w(TAG, "保存导出文件失败", error)
            notifyWebFileSaveResult(
                ok = false,
                name = payload.name,
                error = error.message ?: error.javaClass.simpleName
            )
        }
    }

    /**
     * The result JSON is serialized and then quoted, so the page receives a string to parse rather
     * than an object. The error text is cut to 300 characters and left out when blank.
     */
    private fun notifyWebFileSaveResult(
        ok: Boolean,
        name: String,
        cancelled: Boolean = false,
        error: String = ""
    ) {
        // Skipped if the WebView was never set up.
        if (!::web.isInitialized) return
        val payload = JSONObject().apply {
            put("ok", ok)
            put("name", name)
            put("cancelled", cancelled)
            if (error.isNotBlank()) put("error", error.take(300))
        }.toString()
        runOnUiThread {
            web.evaluateJavascript(
                "window.__zcstNativeFileSaveResult && window.__zcstNativeFileSaveResult(${JSONObject.quote(payload)});",
                null
            )
        }
    }

    /** 请求通知权限（Android 13 起，未授予时才弹） */
    fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 onward, so on older versions
        // there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        // Posted to the UI thread so callers on other threads can use this method.
        runOnUiThread { notifyPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
    }

    /** 首次启动时延迟请求一次通知权限 */
    private fun askNotificationPermissionOnFirstRun() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        // The request waits 1.2 s and is skipped if the activity is finishing or already destroyed
        // by then.
        web.postDelayed({
            if (!isFinishing && !isDestroyed) requestNotificationPermission()
        }, FIRST_RUN_PERM_ASK_DELAY_MS)
    }

    /** 打开本应用的系统通知设置页 */
    fun openSystemNotificationSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        try { startActivity(intent) } catch (_: Exception) {
            Log.w(TAG, "打不开系统通知设置")
        }
    }

    private fun notifyWebPermissionChanged() {
        web.evaluateJavascript(
            "window.__zcstNativePermChanged && window.__zcstNativePermChanged();",
            null
        )
    }

    /**
     * 扫码页返回后把结果回传给网页（window.__zcstScanResult）：
     * 扫到文本时传文本，否则传失败原因。
     */
    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val text = if (res.resultCode == RESULT_OK)
            res.data?.getStringExtra("scan_text").orEmpty() else ""
        val reason = res.data?.getStringExtra("scan_reason").orEmpty()
        val js = if (text.isNotEmpty())
            "window.__zcstScanResult&&window.__zcstScanResult(${JSONObject.quote(text)},'');"
        else
            "window.__zcstScanResult&&window.__zcstScanResult('',${JSONObject.quote(reason)});"
        try { web.evaluateJavascript(js, null) } catch (_: Exception) {}
    }

    fun startScanner() {
        try {
            scanLauncher.launch(Intent(this, ScannerActivity::class.java))
        } catch (_: Exception) {
            // If the scanner cannot be launched, the page is told the failure reason "camera".
            try { web.evaluateJavascript("window.__zcstScanResult&&window.__zcstScanResult('','camera');", null) } catch (_: Exception) {}
        }
    }

    /** 请求忽略电池优化。 */
    fun openBatterySettings() {
        runOnUiThread { BatteryOpt.requestIgnoreBatteryOptimizations(this) }
    }

    /** 打开厂商的自启动设置入口。 */
    fun openAutoStartSettings() {
        runOnUiThread { BatteryOpt.openAutoStartSettings(this) }
    }

    /**
     * 返回键先交给网页的 window.ZcstBack 处理；网页未处理时 WebView 回退，
     * 无法回退则把应用退到后台。
     */
    private fun registerBackHandler() {
        // evaluateJavascript returns a JSON-encoded result, so a handled back press arrives as the
        // string "true". Anything else, including a script error, falls through to WebView history
        // and then moves the task to the background instead of finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                web.evaluateJavascript(
                    "(function(){try{return !!(window.ZcstBack && window.ZcstBack());}catch(e){return false;}})()"
                ) { res ->
                    if (res == "true") return@evaluateJavascript
                    if (web.canGoBack()) web.goBack()
                    else moveTaskToBack(true)
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Tells the application the UI is in the foreground; onStop clears it again.
        App.isForeground = true
    }

    override fun onStop() {
        super.onStop()
        App.isForeground = false
        checkedInForeground = false // 下次回前台重新参与自动检查节流
    }

    override fun onResume() {
        super.onResume()
        // 设置页要求重载时重新加载主页
        if (SettingsActivity.consumeReloadFlag() && localPort != 0) {
            web.loadUrl(homeUrl())
        }
        // 有待恢复的更新流程时交给 UpdateUi 处理
        if (UpdateUi.resumePending(this)) return
        // 回到前台时让网页补推一次小组件数据
        try {
            // The script catches its own errors, so a missing bridge or method does nothing.
            web.evaluateJavascript(
                "try{window.ZcstBridge&&window.ZcstBridge.pushWidgetNow&&window.ZcstBridge.pushWidgetNow()}catch(e){}",
                null
            )
        } catch (_: Exception) {}
        maybeAutoCheckUpdate()
    }

    override fun onDestroy() {
        // Answers any open chooser callback and drops a pending save, so a late save result finds
        // nothing to write.
        pendingFileChooser?.onReceiveValue(null)
        pendingFileChooser = null
        pendingFileSave = null
        try { server?.stop() } catch (_: Exception) {}
        UpdateUi.onHostGone() // 通知更新流程宿主已销毁
        // 从父布局移除并销毁 WebView
        try {
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        } catch (_: Exception) {}
        super.onDestroy()
    }

    companion object {
        /**
         * application/octet-stream is also accepted as CSV.
         */
        private val CSV_MIME_TYPES = setOf("text/csv", "application/csv", "application/octet-stream")
        private const val MAX_EXPORT_BYTES = 8 * 1024 * 1024
        /**
         * 8 MiB of bytes needs about 11.2 Mi base64 characters, so the 12 Mi character limit is
         * the looser one and the byte limit decides.
         */
        private const val MAX_EXPORT_BASE64_CHARS = 12 * 1024 * 1024
        const val TAG = "Zcst"
        private const val SPLASH_MAX_MS = 7_000L
        private const val SPLASH_FADE_MS = 180L
        private const val KEY_SPLASH_SEEN = "splash_seen"
        private const val FIRST_RUN_PERM_ASK_DELAY_MS = 1_200L
    }
}
