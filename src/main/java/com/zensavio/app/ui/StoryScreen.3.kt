package com.zensavio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.zensavio.app.data.SpriteData
import com.zensavio.app.viewmodel.SaveSlot

// Readers and writers for the state holders that the story screen remembers.

private fun getSaveToLoad(saveToLoadState: MutableState<SaveSlot?>): SaveSlot? =
    saveToLoadState.value

/**
 * Writing the value notifies Compose, so any composable that read this state recomposes; passing
 * null leaves no slot selected.
 */
private fun setSaveToLoad(saveToLoadState: MutableState<SaveSlot?>, value: SaveSlot?) {
    saveToLoadState.value = value
}

private fun getSaveToDelete(saveToDeleteState: MutableState<SaveSlot?>): SaveSlot? =
    saveToDeleteState.value

/**
 * Null means no slot is pending deletion, so readers must handle a missing slot.
 */
private fun setSaveToDelete(saveToDeleteState: MutableState<SaveSlot?>, value: SaveSlot?) {
    saveToDeleteState.value = value
}

private fun getImageScale(imageScaleState: MutableState<Float>): Float =
    imageScaleState.value

private fun setImageScale(imageScaleState: MutableState<Float>, value: Float) {
    imageScaleState.value = value
}

private fun getImageOffset(imageOffsetState: MutableState<Offset>): Offset =
    imageOffsetState.value

private fun setImageOffset(imageOffsetState: MutableState<Offset>, value: Offset) {
    imageOffsetState.value = value
}

private fun getIsFirstLaunch(isFirstLaunchState: MutableState<Boolean>): Boolean =
    isFirstLaunchState.value

private fun setIsFirstLaunch(isFirstLaunchState: MutableState<Boolean>, value: Boolean) {
    isFirstLaunchState.value = value
}

/**
 * The parameter is a read-only State, so there is no matching setter; its value can only change
 * from wherever that State is produced.
 */
private fun getTextScale(textScaleState: State<Float>): Float =
    textScaleState.value

private fun getDisplaySubMenu(displaySubMenuState: MutableState<String>): String =
    displaySubMenuState.value

private fun setDisplaySubMenu(displaySubMenuState: MutableState<String>, value: String) {
    displaySubMenuState.value = value
}

private fun getOldBg(oldBgState: MutableState<String>): String =
    oldBgState.value

private fun setOldBg(oldBgState: MutableState<String>, value: String) {
    oldBgState.value = value
}

private fun getActiveBg(activeBgState: MutableState<String>): String =
    activeBgState.value

private fun setActiveBg(activeBgState: MutableState<String>, value: String) {
    activeBgState.value = value
}

private fun getBgAlpha(bgAlphaState: MutableState<Float>): Float =
    bgAlphaState.value

private fun setBgAlpha(bgAlphaState: MutableState<Float>, value: Float) {
    bgAlphaState.value = value
}

private fun getRenderedSprites(renderedSpritesState: MutableState<List<SpriteData>>): List<SpriteData> =
    renderedSpritesState.value

/**
 * The list is swapped as a whole; changing a list already stored does not notify readers, so a new
 * list must be assigned.
 */
private fun setRenderedSprites(renderedSpritesState: MutableState<List<SpriteData>>, value: List<SpriteData>) {
    renderedSpritesState.value = value
}

/**
 * Read-only like the text scale; reading it during composition makes the caller recompose each
 * time the value changes.
 */
private fun getMenuAnimProgress(menuAnimProgressState: State<Float>): Float =
    menuAnimProgressState.value

private fun getInnerMenuProgress(innerMenuProgressState: State<Float>): Float =
    innerMenuProgressState.value

private fun getAnimatedFraction(animatedFractionState: State<Float>): Float =
    animatedFractionState.value
