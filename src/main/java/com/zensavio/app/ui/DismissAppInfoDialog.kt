package com.zensavio.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * Holds a reference cell so it reads the dialog state at call time.
 */
internal class DismissAppInfoDialog(
    private val showAppInfoDialog: Ref.ObjectRef<MutableState<Boolean>>
) : Function0<Unit> {
    override fun invoke() {
        // Setting false closes the dialog.
        this.showAppInfoDialog.element.value = false
    }
}
