/*
 * Walks the main menu on Robolectric: 开始游戏 / 读档 opens the story list with the built-in 日常合集, 返回
 * goes back, and 系统设置 opens settings, which close back to the menu.
 */
package com.zensavio.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun mainMenuLeadsToStoryListAndSettingsAndBack() {
        compose.onNodeWithText("VN Launcher").assertIsDisplayed()
        compose.onNodeWithText("开始游戏 / 读档").performClick()
        compose.onNodeWithText("日常合集").assertIsDisplayed()
        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithText("系统设置").performClick()
        // 退出设置 sits in the scrolling settings screen and may lie outside the visible part, so it
        // is scrolled into view before the click.
        compose.onNodeWithText("退出设置").performScrollTo().performClick()
        compose.onNodeWithText("开始游戏 / 读档").assertIsDisplayed()
    }
}
