/*
 * Holds one push delivery: alert events, fee rules keyed by string, a server timestamp and two
 * flags that default to off.
 */
package com.alvito.fee.core

/**
 * 推送下发内容:告警事件、缴费规则、服务端生成时刻,
 * 以及是否携带课程提醒、校园通知两个标志。
 */
data class PushPayload(
    val events: List<AlertEvent>,
    val rules: Map<String, FeeRule>,
    val generatedAt: Long,             // 服务端生成时刻,epoch 毫秒
    val course: Boolean = false,       // 是否携带课程提醒
    val campus: Boolean = false        // 是否携带校园通知
) {
    companion object {
        /**
         * EMPTY has no events or rules and a timestamp of 0L.
         */
        val EMPTY = PushPayload(emptyList(), emptyMap(), 0L)
    }
}
