package com.zensavio.app.ui

import androidx.compose.runtime.MutableState
import com.zensavio.app.viewmodel.SaveSlot

/**
 * Selects the slot for deletion, which opens the delete confirmation.
 */
class StoryScreenItemDelete(
    private val slot: SaveSlot,
    private val saveToDelete: MutableState<SaveSlot?>
) : () -> Unit {
    override fun invoke() {
        // This only marks the slot as pending; nothing is deleted here.
        setSaveToDelete(saveToDelete, slot)
    }
}
