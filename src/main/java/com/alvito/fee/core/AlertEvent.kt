package com.alvito.fee.core

/**
 * 一条提醒事件：触发时刻、标题正文、渠道以及课程相关字段。
 * [key] 为该事件的稳定身份。未给出的课程字段取默认值。
 */
data class AlertEvent(
    val at: Long,
    val title: String,
    val body: String,
    val channel: String,
    val key: String,
    val end: Long = 0L,
    val sid: String = "",
    val start: Long = 0L,
    val phase: String = "",
    val name: String = "",
    val seg: List<LongRange> = emptyList(),
    val quiet: Boolean = false,
    val path: String = ""
)
