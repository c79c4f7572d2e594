/*
 * Validates a filing number and renders it as an HTML link, returning an empty string whenever the
 * trimmed number fails the pattern so callers hide it.
 */
package com.alvito.fee.core

import com.alvito.fee.Const

/**
 * 备案号展示的纯逻辑。
 *
 * 备案号不合法或缺失时返回空串，调用方据此隐藏展示。
 */
object Credit {

    /** ICP/备案号：仅中英数字、连字符与空白。 */
    private val SAFE = Regex("^[\\u4e00-\\u9fa5A-Za-z0-9\\-\\s]+$")

    fun safeNo(s: String?): String {
        if (s == null) return ""
        val t = s.trim()
        return if (SAFE.matches(t)) t else ""
    }

    /** 该备案号是否应展示。 */
    fun visible(raw: String?): Boolean = safeNo(raw).isNotEmpty()

    /**
     * 生成备案号 anchor HTML；备案号非法 → 空串。
     * href 不以 https:// 开头时改用默认的工信部备案查询地址。
     */
    fun build(icp: String?, url: String = Const.ICP_URL): String {
        val n = safeNo(icp)
        if (n.isEmpty()) return ""
        val href = if (url.startsWith("https://")) url else Const.ICP_URL
        return "<a href=\"$href\">$n</a>"
    }
}
