/*
 * Runs the whole app in one activity. It creates the story view model, makes the window
 * full-screen and immersive, and then builds a Compose tree whose theme colors animate between
 * dark and light palettes. A saveable string names the current screen, and each screen changes it
 * through callbacks. A second saveable string records which screen opened settings, so settings
 * can return there. The keep-screen-on flag and the screen orientation are applied as side effects
 * that rerun when view-model state or the current screen changes.
 */
package com.zensavio.app

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.Crossfade
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.zensavio.app.ui.MainMenuScreen
import com.zensavio.app.ui.SettingsScreen
import com.zensavio.app.ui.StoryListScreen
import com.zensavio.app.ui.StoryScreen
import com.zensavio.app.viewmodel.StoryViewModel

class MainActivity : ComponentActivity() {
    /**
     * Assigned at the top of onCreate, before setContent reads it; a fresh instance is built each
     * time onCreate runs.
     */
    lateinit var storyViewModel: StoryViewModel
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        storyViewModel = StoryViewModel(applicationContext)
        
        actionBar?.hide()
        // The display cutout mode field only exists from API 28, so older devices skip this
        // assignment.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // These flags are ORed into one bitmask; the sticky immersive flag lets a swipe show the
        // bars for a moment before they hide again.
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
        )
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        
        setContent {
            val targetColors = if (storyViewModel.isDarkMode.value) {
                darkColors()
            } else {
                lightColors()
            }

            // Only background, surface, primary and onBackground are animated; every other palette
            // entry comes straight from targetColors through copy, so it switches at once. For
            // example, onSurface jumps to its dark value while the background takes 600 ms to
            // fade.
            val background = androidx.compose.animation.animateColorAsState(
                targetValue = targetColors.background,
                animationSpec = androidx.compose.animation.core.tween(durationMillis = 600)
            ).value
            
            val surface = androidx.compose.animation.animateColorAsState(
                targetValue = targetColors.surface,
                animationSpec = androidx.compose.animation.core.tween(durationMillis = 600)
            ).value
            
            val primary = androidx.compose.animation.animateColorAsState(
                targetValue = targetColors.primary,
                animationSpec = androidx.compose.animation.core.tween(durationMillis = 600)
            ).value

            val onBackground = androidx.compose.animation.animateColorAsState(
                targetValue = targetColors.onBackground,
                animationSpec = androidx.compose.animation.core.tween(durationMillis = 600)
            ).value

            val animatedThemeColors = targetColors.copy(
                primary = primary,
                background = background,
                surface = surface,
                onBackground = onBackground
            )
            
            val keepScreenOn = storyViewModel.keepScreenOn.value
            // Keyed on keepScreenOn, so the block reruns only when the value changes, adding or
            // clearing the window flag once per toggle.
            androidx.compose.runtime.LaunchedEffect(keepScreenOn) {
                if (keepScreenOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            MaterialTheme(colors = animatedThemeColors) {
                Surface(color = MaterialTheme.colors.background) {
                    // Screens are plain strings matched by the when below; a string with no
                    // matching branch would show an empty crossfade target. rememberSaveable keeps
                    // the value when the activity is recreated, for example after an orientation
                    // change.
                    var currentScreen by rememberSaveable { mutableStateOf("main_menu") }
                    // Written only just before opening settings, and read by settings' onBack.
                    // Opened from the story player, settings goes back to "story_player"; opened
                    // from the main menu, it goes back to "main_menu".
                    var previousScreen by rememberSaveable { mutableStateOf("main_menu") }
                    
                    androidx.compose.runtime.LaunchedEffect(currentScreen) {
                        // The player uses the current story's orientation; everything else stays landscape
                        val orientation = if (currentScreen == "story_player") {
                            // Looks up currentStoryId among the demo and imported stories; if no
                            // id matches, or the story has no orientation, the player falls back
                            // to sensor landscape.
                            val story = (com.zensavio.app.data.DemoStory.storyList + storyViewModel.importedStories).find { it.id == storyViewModel.currentStoryId }
                            story?.orientation ?: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        } else {
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        }
                        // Changing requestedOrientation can recreate the activity, which is why
                        // the screen state above uses rememberSaveable.
                        requestedOrientation = orientation
                    }
                    
                    // During the 600 ms fade, both the outgoing and the incoming screen are
                    // composed. Starting a story loads it before switching screens, and a true
                    // tryLoadSave becomes forceRestart = false. Leaving the player or opening
                    // settings from it first sets isMenuOpen to false.
                    Crossfade(targetState = currentScreen, animationSpec = androidx.compose.animation.core.tween(durationMillis = 600)) { screen ->
                        when (screen) {
                            "main_menu" -> MainMenuScreen(
                                onSelectStoryClick = { currentScreen = "story_list" },
                                onSettingsClick = { 
                                    previousScreen = "main_menu"
                                    currentScreen = "settings" 
                                }
                            )
                            "settings" -> SettingsScreen(
                                viewModel = storyViewModel,
                                onBack = { currentScreen = previousScreen }
                            )
                            "story_list" -> StoryListScreen(
                                viewModel = storyViewModel,
                                onStartGame = { storyId, tryLoadSave ->
                                    storyViewModel.loadStory(storyId, forceRestart = !tryLoadSave)
                                    currentScreen = "story_player"
                                },
                                onBack = { currentScreen = "main_menu" }
                            )
                            "story_player" -> StoryScreen(
                                viewModel = storyViewModel,
                                onExit = {
                                    storyViewModel.isMenuOpen.value = false
                                    currentScreen = "story_list"
                                },
                                onSettingsClick = {
                                    storyViewModel.isMenuOpen.value = false
                                    previousScreen = "story_player"
                                    currentScreen = "settings"
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
