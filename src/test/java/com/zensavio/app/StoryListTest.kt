/*
 * Checks the story list: order, card details, continue and restart, deletion by long press, and
 * the orientation each story asks for. writeTwoStories puts two imported stories on disk beside
 * the built-in demo, and some tests also seed SharedPreferences with saves or read lines before
 * launching. The tests then act through the Compose tree and read results from the activity's
 * storyViewModel, the story folders, toasts and requestedOrientation.
 */
package com.zensavio.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.zensavio.app.TestStories.get
import com.zensavio.app.TestStories.line
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StoryListTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = TestStories.close()

    /**
     * Import times of the two stories; they decide the list order and are shown as formatted dates
     * on the cards.
     */
    private val older = 1_000_000_000_000L
    private val newer = 1_700_000_000_000L

    /** 星之旅: config.json (orientation 1) and a cover; 雨夜: title.txt only, newer, twelve lines. */
    private fun writeTwoStories() {
        TestStories.write("imported_1", older, listOf(line("s0", "星", "星之旅的开头")),
            mapOf("cover.png" to TestStories.png(0xFF3366CC.toInt()), "config.json" to """{"title":"星之旅","orientation":1}""".toByteArray()))
        TestStories.write("imported_2", newer, (0..11).map { line("r$it", "雨", "雨夜第${it}句") }, mapOf("title.txt" to "雨夜".toByteArray()))
    }

    /**
     * Top edge, in root coordinates, of the node with this text; the unmerged tree is searched so
     * single texts inside a card can be found.
     */
    private fun top(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top

    private fun openList() = compose.onNodeWithText("开始游戏 / 读档").performClick()

    /**
     * Swiping left opens the in-game menu, and 退出 there leads back to the story list.
     */
    private fun exitToList() {
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithText("退出").performScrollTo().performClick()
    }

    @Test
    @Config(qualifiers = "w891dp-h800dp-land-xhdpi") // tall enough for all three cards
    fun listShowsImportedNewestFirstThenDemoWithCoverStatusAndTime() {
        writeTwoStories()
        TestStories.launch()
        openList()
        // Newer import first, older import next, the built-in demo last.
        assertTrue(top("雨夜") < top("星之旅") && top("星之旅") < top("日常合集"))
        assertEquals(2, compose.onAllNodesWithText("状态：外部导入", useUnmergedTree = true).fetchSemanticsNodes().size)
        compose.onNodeWithText("状态：内置 Demo", useUnmergedTree = true).assertExists()
        // Cards show the import time in this pattern in the default locale, with two spaces before
        // the time.
        val format = SimpleDateFormat("yyyy.M.d  HH:mm", Locale.getDefault())
        compose.onNodeWithText(format.format(Date(newer)), useUnmergedTree = true).assertExists()
        compose.onNodeWithText(format.format(Date(older)), useUnmergedTree = true).assertExists()
        // Covers appear asynchronously, so this waits for the one Cover image of 星之旅; the other
        // two cards show 无封面.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Cover", useUnmergedTree = true).fetchSemanticsNodes().size == 1 }
        assertEquals(2, compose.onAllNodesWithText("无封面", useUnmergedTree = true).fetchSemanticsNodes().size)
    }

    @Test
    fun continueResumesAtAutoSaveRestartAndStartBeginAtFirstLine() {
        writeTwoStories()
        val autoSave = JSONObject().put("id", -1).put("storyId", "imported_2").put("dialogIndex", 5).put("characterName", "雨")
            .put("snippet", "雨夜第5句").put("time", "01-01 00:00").put("progress", 0.5).put("history", "0,1,2,3,4")
        TestStories.prefs.edit().putString("saves_json", JSONArray().put(autoSave).toString()).commit()
        val scenario = TestStories.launch()
        openList()
        // A story with an auto-save offers 重新开始 as well as 继续游戏.
        compose.onNodeWithText("重新开始").assertExists()
        compose.onNodeWithText("继续游戏").performClick()
        compose.onNodeWithText("雨夜第5句").assertExists()
        assertEquals(6, scenario.get { it.storyViewModel.getHistoryLog().size })
        exitToList()
        compose.onNodeWithText("重新开始").performClick()
        compose.onNodeWithText("雨夜第0句").assertExists()
        exitToList()
        compose.onNodeWithText("星之旅").performClick()
        compose.onNodeWithText("星之旅的开头").assertExists()
    }

    @Test
    fun longPressOffersDeletionOfImportedStoriesOnly() {
        writeTwoStories()
        // r0 belongs to 雨夜 and s0 to 星之旅, and a manual save for 雨夜 is stored too, so deletion can
        // be checked on both.
        TestStories.prefs.edit().putStringSet("read_lines_history", setOf("r0", "s0"))
            .putString("saves_json", JSONArray().put(JSONObject().put("id", 0).put("storyId", "imported_2").put("dialogIndex", 1)
                .put("characterName", "雨").put("snippet", "s").put("time", "t").put("progress", 0.1)).toString()).commit()
        val scenario = TestStories.launch()
        openList()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("日常合集"))
        compose.onNodeWithText("日常合集").performTouchInput { longClick() }
        // Long-pressing the built-in demo opens no delete dialog.
        assertTrue(compose.onAllNodesWithText("删除剧本").fetchSemanticsNodes().isEmpty())

        compose.onNode(hasScrollAction()).performScrollToNode(hasText("雨夜"))
        compose.onNodeWithText("雨夜").performTouchInput { longClick() }
        // The first dialog is dismissed with 取消, the second with the back key; neither removes the
        // folder.
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("雨夜").performTouchInput { longClick() }
        compose.waitForIdle()
        ShadowDialog.getLatestDialog().onBackPressed()
        assertTrue(compose.onAllNodesWithText("删除剧本").fetchSemanticsNodes().isEmpty())
        assertTrue(TestStories.dir("imported_2").exists())

        compose.onNodeWithText("雨夜").performTouchInput { longClick() }
        compose.onNodeWithText("删除剧本").assertExists()
        compose.onNodeWithText("删除").performClick()
        // Confirming removes the folder, shows 故事已删除 and drops the card from the list.
        assertFalse(TestStories.dir("imported_2").exists())
        assertEquals("故事已删除", ShadowToast.getTextOfLatestToast())
        assertTrue(compose.onAllNodesWithText("雨夜").fetchSemanticsNodes().isEmpty())
        // The save slot of the deleted story is gone, and only its read line r0 is removed, so s0
        // remains.
        scenario.get { vm -> assertTrue(vm.storyViewModel.saveSlots.isEmpty()) }
        assertEquals(setOf("s0"), TestStories.prefs.getStringSet("read_lines_history", null))
    }

    @Test
    fun playerRequestsEachStorysOrientation() {
        writeTwoStories()
        val scenario = TestStories.launch()
        openList()
        // The demo asks for 6, 星之旅 for the 1 in its config.json, and 雨夜, which has no config.json,
        // for 13.
        for ((title, orientation) in listOf("日常合集" to 6, "星之旅" to 1, "雨夜" to 13)) {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(title))
            compose.onNodeWithText(title).performClick()
            compose.waitForIdle()
            // The orientation is read once the story has opened, then the loop goes back to the
            // list for the next title.
            assertEquals(title, orientation, scenario.get { it.requestedOrientation })
            exitToList()
        }
    }
}
