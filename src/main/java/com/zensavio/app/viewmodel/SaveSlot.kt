package com.zensavio.app.viewmodel

/**
 * UI 单槽位存档的结构化定义。
 */
data class SaveSlot(
    val id: Int,
    val storyId: String,
    val dialogIndex: Int,
    val characterName: String,
    val snippet: String,
    val time: String,
    val progress: Float,
    val history: String = ""
)
