package com.zensavio.app.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the dialog's state holder, so it reads the dialog state at call time.
 */
internal class DismissAppInfoDialog(
    private val showAppInfoDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Setting false closes the dialog.
        showAppInfoDialog.value = false
    }
}
