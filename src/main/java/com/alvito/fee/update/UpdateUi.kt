/*
 * Runs the in-app update dialogs as one flow whose progress lives in two shared fields, stage and
 * info. prompt offers the update and sets ASKED. The update button then either downloads, which
 * sets DOWNLOADING, or asks for the install permission, which sets WAIT_PERM. finishFlow always
 * returns both fields to IDLE and null. No Activity is stored: each entry point receives the
 * current one, and its dialogs and callbacks use that instance. On return to the foreground,
 * resumePending hands the saved stage and the current permission to UpdateFlow.resume, and
 * onHostGone lets UpdateFlow decide whether a destroyed host drops the flow.
 */
package com.alvito.fee.update

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alvito.fee.Backend
import com.alvito.fee.BuildConfig
import com.alvito.fee.R
import com.alvito.fee.core.UpdateFlow
import com.alvito.fee.core.UpdateInfo
import com.alvito.fee.core.UpdateNotes
import java.io.File

/**
 * 应用内更新的全部对话框：
 *   提示弹窗（版本信息 + 更新公告 + 忽略/立即更新）→ 下载进度弹窗
 *   → 装前权限确认 → 系统安装器。
 *
 * 它是个 object（单例），但**不持有 Activity** —— 每次公开方法都重新传当前的
 * activity。「装前挂起 → 补权限 → 续装」这条链路由 [UpdateFlow] 的状态表达。
 *
 * 对外两个入口：
 *  - [prompt]：拿到 [UpdateInfo] 后弹提示窗；
 *  - [resumePending]：回前台时调用。若有挂起项，
 *    要么续装，要么拉起权限页。
 */
object UpdateUi {

    /** 当前更新流程阶段。 */
    private var stage: UpdateFlow.Stage = UpdateFlow.Stage.IDLE

    /** 流程中使用的更新信息，流程结束时清空。 */
    private var info: UpdateInfo? = null

    /** 流程是否进行中。 */
    val flowActive: Boolean
        get() = stage != UpdateFlow.Stage.IDLE

    /**
     * 弹更新提示。版本信息 + 更新公告 + 按钮；强更不给忽略（也不给点外面取消）。
     * @param onLater 用户点「忽略」时回调。强更没有该按钮，也不会回调。
     */
    fun prompt(activity: Activity, info: UpdateInfo, onLater: (() -> Unit)? = null) {
        if (activity.isFinishing) return   // 宿主已死，不弹无主窗
        // stage is reset only by finishFlow, so a flow parked in WAIT_PERM keeps blocking new
        // prompts until it is resumed to completion or dropped by onHostGone.
        if (flowActive) return             // 已有更新流程在走，避免并发弹多窗 / 覆盖旧快照

        // The header shows versionName, or versionCode as text when the name is blank; for
        // example, a blank name with code 80 shows 80.
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_update, null)

        // —— 头部：版本号 / 体积 / 通道徽标 + 当前版本 ——
        view.findViewById<TextView>(R.id.update_ver).text =
            info.versionName.ifBlank { info.versionCode.toString() }
        view.findViewById<TextView>(R.id.update_size).text = info.sizeText
        // The badge appears only when channel is exactly "beta"; any other value, including other
        // casing, hides it.
        view.findViewById<TextView>(R.id.update_channel)
            .visibility = if (info.channel == "beta") View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.update_cur).text =
            activity.getString(R.string.set_update_cur, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

        // —— 更新公告：notes 拆成条目纵向叠，条目多时限高可滚 ——
        val noteLines = UpdateNotes.parse(info.notes)
        val notesTitle = view.findViewById<TextView>(R.id.update_notes_title)
        val notesScroll = view.findViewById<ScrollView>(R.id.update_notes_scroll)
        val notesEmpty = view.findViewById<TextView>(R.id.update_notes_empty)
        if (noteLines.isEmpty()) {
            // 没写公告：藏掉标题与卡片，给一行占位，弹窗不留空洞
            notesTitle.visibility = View.GONE
            notesScroll.visibility = View.GONE
            notesEmpty.visibility = View.VISIBLE
        } else {
            val box = view.findViewById<LinearLayout>(R.id.update_notes)
            // Only index 0 is passed as first, so every later row gets the extra top gap.
            noteLines.forEachIndexed { i, line -> addNote(activity, box, line, i == 0) }
            // Called after all rows are added, so the posted measurement covers every entry.
            capNotesHeight(activity, notesScroll)
        }

        // This one flag picks the title, decides whether the ignore button exists and decides
        // whether back or an outside tap can cancel.
        val canIgnore = UpdateFlow.canIgnore(info.force)
        val builder = AlertDialog.Builder(activity)
            .setTitle(if (canIgnore) R.string.set_update_title else R.string.set_update_title_force)
            .setView(view)
            .setPositiveButton(R.string.set_update_do) { _, _ -> guardPermissionThenDownload(activity, info, onLater) }
        if (canIgnore) {
            // The ignored versionCode is recorded before the flow is reset; onLater runs last.
            builder.setNegativeButton(R.string.set_update_ignore) { _, _ ->
                UpdateManager.ignore(activity, info.versionCode)
                finishFlow()
                onLater?.invoke()
            }
        }
        val dialog = builder.create()
        if (canIgnore) {
            // 点外面 / 返回键只结束流程，不回调 onLater。cancel 与按钮互斥，不重复。
            dialog.setOnCancelListener { finishFlow() }
        } else {
            dialog.setCancelable(false)
        }
        // Assigned after every early return, so a prompt that bails out leaves any earlier flow's
        // stage and info untouched.
        this.info = info
        stage = UpdateFlow.Stage.ASKED
        dialog.show()
    }

    /**
     * 回前台时调用：若有挂起项，按 [UpdateFlow.resume] 续装或再引导一次授权。
     * @return 宿主还在且有挂起项时为 true。
     */
    fun resumePending(activity: Activity): Boolean {
        if (activity.isFinishing) return false   // 宿主已死，别动
        // info doubles as the pending marker, because finishFlow nulls it whenever stage becomes
        // IDLE.
        val pending = info ?: return false
        when (UpdateFlow.resume(stage, UpdateManager.canInstall(activity))) {
            UpdateFlow.Resume.CONTINUE -> startDownload(activity, pending, null)
            UpdateFlow.Resume.ASK_PERM -> askInstallPermission(activity, pending)
            UpdateFlow.Resume.NOTHING -> Unit
        }
        // Returns true for any stored flow, including the NOTHING case where nothing is shown.
        return true
    }

    // —— 内部实现 ——

    /** 往公告容器加一条。非首条带上间距。 */
    private fun addNote(activity: Activity, box: LinearLayout, text: String, first: Boolean) {
        val row = LayoutInflater.from(activity).inflate(R.layout.item_update_note, box, false)
        row.findViewById<TextView>(R.id.note_text).text = text
        // If the row lacks LinearLayout params, the margin is skipped; reassigning the params
        // makes the row apply the changed margin.
        if (!first) (row.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.topMargin = dp(activity, 10)
            row.layoutParams = it
        }
        box.addView(row)
    }

    /** 公告内容超过上限高度就限高（内部可滚），没超就包内容。先量完再定高。 */
    private fun capNotesHeight(activity: Activity, scroll: ScrollView) {
        val maxH = activity.resources.getDimensionPixelSize(R.dimen.update_notes_max_h)
        // Measuring inside post waits for the dialog's layout pass; read earlier, measuredHeight
        // would still be 0 and the cap would never apply.
        scroll.post {
            val content = scroll.getChildAt(0) ?: return@post
            // Example: content 600px with 8px padding on each side gives 616; with maxH 480 the
            // height becomes 480, while content of 300px keeps its own height.
            val natural = content.measuredHeight + scroll.paddingTop + scroll.paddingBottom
            val lp = scroll.layoutParams
            // Skipping the request when the height already equals maxH avoids a needless relayout.
            if (natural > maxH && lp != null && lp.height != maxH) {
                lp.height = maxH
                scroll.requestLayout()
            }
        }
    }

    /** 点「立即更新」：没装包权限就先去开权限，授权回来再续装；有权限直接下载。 */
    private fun guardPermissionThenDownload(activity: Activity, info: UpdateInfo, onLater: (() -> Unit)?) {
        // Without permission nothing is downloaded yet; the flow waits in WAIT_PERM.
        if (!UpdateManager.canInstall(activity)) {
            askInstallPermission(activity, info)
            return
        }
        startDownload(activity, info, onLater)
    }

    /** 弹出下载进度框，完成后装 / 补权限 / 报错。 */
    private fun startDownload(activity: Activity, info: UpdateInfo, onLater: (() -> Unit)?) {
        // Both fields are set here because resumePending's CONTINUE branch enters directly from
        // WAIT_PERM.
        stage = UpdateFlow.Stage.DOWNLOADING
        this.info = info
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update_progress, null)
        val bar = view.findViewById<ProgressBar>(R.id.update_progress_bar)
        val percentTv = view.findViewById<TextView>(R.id.update_progress_percent)
        val statusTv = view.findViewById<TextView>(R.id.update_progress_status)
        view.findViewById<TextView>(R.id.update_progress_version).text =
            "v${info.versionName.ifBlank { info.versionCode.toString() }} · ${info.sizeText}" +
            if (info.channel == "beta") " · 内测通道" else ""
        // Not cancellable, so the dialog closes only through onDone.
        val dlg = AlertDialog.Builder(activity).setView(view).setCancelable(false).create()
        dlg.show()
        UpdateManager.download(activity, baseUrlOf(activity), info, onProgress = { p ->
            if (activity.isFinishing) return@download   // 宿主已死，view 已 detach，不碰
            if (dlg.isShowing) {
                // A negative p means the total size is unknown; 0 to 100 is a percentage.
                if (p < 0) {                            // 大小未知：转圈
                    bar.isIndeterminate = true
                    percentTv.text = "—"
                    statusTv.text = "正在下载，服务器未提供文件大小"
                } else {
                    bar.isIndeterminate = false
                    // The bar is clamped to 0..100, but the text shows p as received.
                    bar.progress = p.coerceIn(0, 100)
                    percentTv.text = "$p%"
                    statusTv.text = when {
                        // Example: p = 85 shows the nearly-done text, and 100 or more shows the
                        // verifying text.
                        p >= 100 -> "下载完成，正在校验安装包…"
                        p >= 80  -> "即将下载完成"
                        else     -> "正在安全下载安装包"
                    }
                }
            }
        }, onDone = { file, msg ->
            dismissQuietly(dlg)
            if (activity.isFinishing) { finishFlow(); return@download }   // 宿主已死，不弹无主窗 / 不触发安装
            if (file == null) {
                finishFlow()
                // A null message falls back to a generic string; the flow is already reset, so a
                // new prompt can follow.
                alert(activity, msg ?: activity.getString(R.string.set_update_unknown))
            } else {
                afterDownload(activity, info, file, onLater)
            }
        })
    }

    /** 下载完成后交给 UpdateManager 安装；成功不额外提示。 */
    private fun afterDownload(activity: Activity, info: UpdateInfo, file: File, onLater: (() -> Unit)?) {
        // install returns null on success, otherwise an error text.
        val err = UpdateManager.install(activity, file)
        if (err == null) {
            finishFlow()
            return
        }
        // A failure with the permission missing moves the flow to WAIT_PERM; resuming later runs
        // startDownload again.
        if (!UpdateManager.canInstall(activity)) {
            // 装前没装包权限：走同一套权限引导
            askInstallPermission(activity, info)
        } else {
            // Any other install error ends the flow and shows its reason.
            finishFlow()
            alert(activity, err)   // 装包错误：带原因提示
        }
    }

    /**
     * 提醒开「安装外部应用」权限，引导到设置授权。取消 = 放弃本次流程。
     * 授权回来由 [resumePending] 续装。
     */
    private fun askInstallPermission(activity: Activity, info: UpdateInfo) {
        // Set before the dialog opens, so leaving for settings keeps the flow resumable.
        stage = UpdateFlow.Stage.WAIT_PERM
        this.info = info
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.set_update_need_perm)
            .setMessage(R.string.set_update_perm_help)
            .setNegativeButton(R.string.set_cancel) { _, _ -> finishFlow() }
            .setPositiveButton(R.string.set_update_open_perm) { _, _ ->
                if (!UpdateManager.openInstallPermission(activity)) {
                    // If no settings page could be opened, the flow ends and the user is told why;
                    // otherwise it stays in WAIT_PERM for resumePending.
                    finishFlow()
                    alert(activity, activity.getString(R.string.set_update_no_perm_page))
                }
            }
            .create()
        // 取消按钮、点外面、返回键都结束流程。
        dialog.setOnCancelListener { finishFlow() }
        dialog.show()
    }

    /** 宿主 destroy 时按 [UpdateFlow.shouldDropOnHostDestroy] 决定是否清流程状态。 */
    fun onHostGone() {
        // Only UpdateFlow decides which stages are worth keeping once the host is destroyed.
        if (UpdateFlow.shouldDropOnHostDestroy(stage)) finishFlow()
    }

    /** 结束整个流程并清掉挂起载荷。 */
    private fun finishFlow() {
        info = null
        stage = UpdateFlow.Stage.IDLE
    }

    private fun alert(activity: Activity, text: String) {
        // A finishing host gets no dialog, so messages to it are silently dropped.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.set_update)
            .setMessage(text).setPositiveButton(R.string.set_ok, null).show()
    }

    /**
     * Any exception from dismiss is swallowed, so onDone still goes on to finish or install.
     */
    private fun dismissQuietly(dlg: AlertDialog) { try { if (dlg.isShowing) dlg.dismiss() } catch (_: Exception) {} }

    /**
     * The result is truncated: 3dp at density 1.5 gives 4.5, stored as 4.
     */
    private fun dp(activity: Activity, v: Int): Int =
        (v * activity.resources.displayMetrics.density).toInt()

    /**
     * A Backend is built from the activity on each download, and only its baseUrl is passed on.
     */
    private fun baseUrlOf(activity: Activity): String = Backend(activity).baseUrl
}
