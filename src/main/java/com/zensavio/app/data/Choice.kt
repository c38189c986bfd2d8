package com.zensavio.app.data

/**
 * 选项节点中单个选项的结构化定义。
 */
data class Choice(
    val text: String,
    val remark: String,
    val targetLineId: String
)
