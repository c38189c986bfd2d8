package com.zensavio.app.data

/**
 * 故事列表中单个剧本的结构化定义。
 */
data class Story(
    val id: String,
    val title: String,
    val coverPath: String?,
    val coverResId: Int? = null,
    val isImported: Boolean,
    val orientation: Int,
    val importTime: Long = 0
)
