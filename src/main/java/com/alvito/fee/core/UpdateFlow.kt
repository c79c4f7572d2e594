package com.alvito.fee.core

/**
 * 应用内更新流程的决策（纯逻辑）：何时自动检查、是否提示、能否忽略、
 * 回前台时如何续上，以及宿主销毁时是否丢弃流程。
 */
object UpdateFlow {
    enum class Stage { IDLE, ASKED, DOWNLOADING, WAIT_PERM }
    enum class Resume { CONTINUE, ASK_PERM, NOTHING }

    /** 两次自动检查的最小间隔。 */
    const val AUTO_CHECK_GAP_MS = 6 * 3_600_000L

    /** 本次前台还没查过，且距上次成功检查已满间隔（时钟回拨也算满）。 */
    fun shouldCheckOnForeground(now: Long, lastCheckedAt: Long, checkedThisSession: Boolean): Boolean =
        !checkedThisSession && (now - lastCheckedAt >= AUTO_CHECK_GAP_MS || now < lastCheckedAt)

    /** 强更总提示；否则只提示比被忽略版本更新的版本。 */
    fun shouldPrompt(versionCode: Int, ignoredCode: Int, force: Boolean): Boolean =
        force || versionCode > ignoredCode

    fun canIgnore(force: Boolean): Boolean = !force

    /** 只有等权限的流程会续：已授权则续装，否则再引导一次授权。 */
    fun resume(stage: Stage, canInstall: Boolean): Resume = when {
        stage != Stage.WAIT_PERM -> Resume.NOTHING
        canInstall -> Resume.CONTINUE
        else -> Resume.ASK_PERM
    }

    /** 提示窗随宿主消失；等权限与下载中的流程留着，由续装或下载回调收尾。 */
    fun shouldDropOnHostDestroy(stage: Stage): Boolean = stage == Stage.ASKED
}

/** 更新公告：按行拆成条目，去掉行首的列表符号与空行。 */
object UpdateNotes {
    private val BULLET = Regex("""^(?:[-*•·]|\d+[.、)])\s*""")

    fun parse(notes: String?): List<String> =
        notes.orEmpty().lines().map { it.trim().replace(BULLET, "").trim() }.filter { it.isNotEmpty() }
}
