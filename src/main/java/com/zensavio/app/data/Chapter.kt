package com.zensavio.app.data

/**
 * 由 @ 标记提取出的章节的结构化定义。
 */
data class Chapter(
    val title: String,
    val index: Int
)
