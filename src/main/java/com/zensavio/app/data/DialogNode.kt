package com.zensavio.app.data

import java.util.UUID

/**
 * 单句台词节点的结构化定义。
 */
data class DialogNode(
    val id: String = UUID.randomUUID().toString(),
    val characterName: String,
    val text: String,
    val avatarPath: String? = null,
    val avatarResId: Int? = null,
    val backgroundPath: String? = null,
    val backgroundResId: Int? = null,
    val characterResId: Int? = null,
    val sprites: List<SpriteData> = emptyList(),
    val bgmPath: String? = null,
    val bgmResId: Int? = null,
    val sfxPath: String? = null,
    val sfxResId: Int? = null,
    val isChoiceNode: Boolean = false,
    val choices: List<Choice> = emptyList(),
    val jumpToLineId: String? = null,
    val branchId: String = "main"
)
