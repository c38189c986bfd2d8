/*
 * Jumps without animation to the last log entry; an empty log is left untouched.
 */
package com.zensavio.app.ui

import androidx.compose.foundation.lazy.LazyListState

import com.zensavio.app.data.DialogNode

// 滚动到最后一条记录
suspend fun scrollToLatestLog(
    logs: List<DialogNode>,
    listState: LazyListState
) {
    if (logs.isNotEmpty()) {
        listState.scrollToItem(logs.size - 1)
    }
}
