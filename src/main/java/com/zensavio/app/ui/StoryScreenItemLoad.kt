package com.zensavio.app.ui

import androidx.compose.runtime.MutableState
import com.zensavio.app.viewmodel.SaveSlot

/**
 * Selects the slot for loading, which opens the load confirmation.
 */
class StoryScreenItemLoad(
    private val slot: SaveSlot,
    private val saveToLoad: MutableState<SaveSlot?>
) : () -> Unit {
    override fun invoke() {
        // This only marks the slot as pending; nothing is loaded here.
        setSaveToLoad(saveToLoad, slot)
    }
}
