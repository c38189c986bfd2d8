/*
 * Reloads imported stories before clearing the importing flag, then shows a short toast naming the
 * imported title.
 */
package com.zensavio.app.viewmodel

import android.widget.Toast

suspend fun showImportSuccess(model: StoryViewModel, title: String) {
    model.loadImportedStories()
    model.isImporting.value = false
    Toast.makeText(model.context, "故事《$title》导入成功！", Toast.LENGTH_SHORT).show()
}
