package com.alvito.fee.core

/**
 * 单门课的岛状态数据（纯数据）。
 */
data class IslandTag(
    /** 课程 sid。 */
    val sid: String,
    /** 课程名。 */
    val name: String,
    /** 上课起点（epoch 毫秒）。 */
    val start: Long,
    /** 下课时刻（epoch 毫秒）。 */
    val end: Long,
    /** 正文。 */
    val body: String,
    /** 阶段标签，默认为空。 */
    val phase: String = "",
    /** 时间段区间列表（epoch 毫秒），默认为空。 */
    val seg: List<LongRange> = emptyList()
)
