/*
 * Clears the importing flag, then shows a long toast saying the import failed.
 */
package com.zensavio.app.viewmodel

import android.widget.Toast

suspend fun showImportFailure(model: StoryViewModel) {
    model.isImporting.value = false
    Toast.makeText(model.context, "导入失败: 文件可能已损坏或格式不正确", Toast.LENGTH_LONG).show()
}
