package com.zensavio.app.data

/**
 * 单个立绘的结构化定义。
 */
data class SpriteData(
    val path: String,
    val position: Int
)
