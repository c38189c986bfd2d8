/*
 * Drives the whole app on the player's test story with Robolectric and Compose test rules. It
 * checks what the screen shows after taps, swipes, pinches and menu clicks. Each test writes the
 * story in setup; start then seeds the read-line history in shared preferences, launches
 * MainActivity and opens the story from the title screen, and tearDown closes the activity. Checks
 * read both the Compose semantics tree and real pixels from the window, and some tests call the
 * activity's StoryViewModel directly to set or read state. Tests that time fades or auto-reading
 * stop the main clock's auto advance and step it by hand.
 */
package com.zensavio.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextLayoutResult
import com.zensavio.app.TestStories.BLUE
import com.zensavio.app.TestStories.RED
import com.zensavio.app.TestStories.WHITE
import com.zensavio.app.TestStories.YELLOW
import com.zensavio.app.TestStories.get
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes drawing the window into a bitmap produce real pixels, which every
 * colour check through pixel needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoryPlayerTest {
    /**
     * An empty rule starts no activity itself, so the story files exist before start launches
     * MainActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity

    @Before
    fun writeStory() {
        TestStories.writePlayerStory()
    }

    @After
    fun tearDown() = TestStories.close()

    /**
     * The history is committed before launch, so the activity starts with those ids already read,
     * as the skip test relies on. The second click opens the story by the title written to its
     * config.json.
     */
    private fun start(vararg readLines: String) {
        TestStories.prefs.edit().putStringSet("read_lines_history", readLines.toSet()).commit()
        activity = TestStories.launch().get { it }
        compose.onNodeWithText("开始游戏 / 读档").performClick()
        compose.onNodeWithText("测试剧本").performClick()
    }

    /**
     * Clicks at fractions of the root's size. Taps at x 0.25 move forward, while taps near the
     * left edge (0.05, 0.1) go back or close an open menu, as the tests below show.
     */
    private fun tap(x: Float, y: Float = 0.3f) = compose.onRoot().performTouchInput { click(Offset(width * x, height * y)) }
    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()
    private fun left(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left
    private fun pixel(x: Float, y: Float) = TestStories.pixel(activity, x, y)
    /**
     * A leftward swipe opens the menu, and the check waits for its heading.
     */
    private fun openMenu() { compose.onRoot().performTouchInput { swipeLeft() }; shows("菜单") }
    private val story get() = activity.storyViewModel

    /**
     * Reads the colour the text was laid out with through the node's GetTextLayoutResult semantics
     * action, which fills the list with the layout result.
     */
    private fun textColor(text: String): Color {
        val results = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results[0].layoutInput.style.color
    }

    @Test
    fun showsSpeakerTextAvatarSpriteAndCrossfadesBackground() {
        start()
        assertEquals(Color(0xFFF44336), textColor("艾琳"))
        shows("清晨的第一句")
        compose.onNodeWithContentDescription("Avatar").assertExists()
        // On the first line bg.png is white with its right quarter blue, and the red sprite covers
        // the point at (0.5, 0.3).
        assertEquals(BLUE, pixel(0.9f, 0.05f))
        assertEquals(WHITE, pixel(0.1f, 0.05f))
        assertEquals(RED, pixel(0.5f, 0.3f))
        // With the clock held, 500 ms into the crossfade to the yellow bg2.png the pixel must be a
        // blend, neither the old white nor the new yellow.
        compose.mainClock.autoAdvance = false
        tap(0.25f)
        compose.mainClock.advanceTimeBy(500)
        val mid = pixel(0.1f, 0.05f)
        assertTrue(Integer.toHexString(mid), mid != WHITE && mid != YELLOW)
        compose.mainClock.autoAdvance = true
        compose.mainClock.advanceTimeBy(1500)
        assertEquals(YELLOW, pixel(0.1f, 0.05f))
        // a3's background file is missing: once the fade ends nothing is drawn over the black
        tap(0.25f)
        // 鲍勃 is the script's second name without an emoji, so it takes the second palette colour
        assertEquals(Color(0xFF4CAF50), textColor("鲍勃"))
        compose.mainClock.advanceTimeBy(1500)
        assertEquals(0xFF000000.toInt(), pixel(0.1f, 0.05f))
        // an image fading out to no background goes through grey
        tap(0.25f); shows("去左边")
        compose.mainClock.autoAdvance = false
        // b0 has no backgroundPath, so choosing the left road fades bg.png out, and 500 ms in the
        // pixel is neither white nor black.
        compose.onNodeWithText("去左边").performClick()
        compose.mainClock.advanceTimeBy(500)
        val grey = pixel(0.1f, 0.05f)
        assertTrue(Integer.toHexString(grey), grey != WHITE && grey != 0xFF000000.toInt())
    }

    @Test
    fun tapsFollowBranchJumpChoiceAndGoBack() {
        // The jump on a1 skips a2, and on the choice line a4 a forward tap stays put. A tap at the
        // left edge goes back to a3, and the left branch ends on b1.
        start()
        tap(0.25f); shows("第二句")
        tap(0.25f); shows("跳转到这里")
        tap(0.25f); shows("请做出选择")
        tap(0.25f); shows("做个选择吧")
        tap(0.05f); shows("跳转到这里")
        tap(0.25f); compose.onNodeWithText("去左边").performClick(); shows("左边的路")
        tap(0.25f); shows("左边的尽头")
        // Two steps back from b1 return through b0 to the choice on a4, where the other option
        // leads to c0. No right-branch line follows c0, so a further tap leaves it shown.
        story.previousDialog(); story.previousDialog()
        compose.onNodeWithText("去右边").performClick(); shows("右边的路")
        tap(0.25f); shows("右边的路")
    }

    @Test
    fun menuSavesPanelWithChaptersLoadsAndDeletes() {
        // Two taps reach a3 at index 3 by the jump, so the manual save below holds that line.
        start()
        tap(0.25f); tap(0.25f)
        openMenu()
        compose.onNodeWithText("存档").performClick()
        compose.onNodeWithText("读取").performClick()
        // The load panel counts the story's two chapters, one per @ marker.
        shows("章节跳转 (2)")
        compose.onNodeWithText("<").performClick()
        compose.onNodeWithText("进度").performScrollTo().performClick()
        // The jump to the first chapter happens at once and closes the menu, without the 确定
        // confirmation that the second chapter's jump asks for below.
        compose.onNodeWithText("艾琳：清晨的第一句").performClick()
        shows("清晨的第一句")
        assertFalse(story.isMenuOpen.value)

        openMenu()
        compose.onNodeWithText("进度").performScrollTo().performClick()
        compose.onNodeWithText("跳转到这里").performClick()
        compose.onNodeWithText("确定").performClick()
        assertEquals(3, story.currentIndex.value)
        openMenu()
        compose.onNodeWithText("读取").performClick()
        // The save holds line a3, so its slot shows the same text as the dialog, and the second
        // node with that text is the one long-pressed.
        compose.onAllNodesWithText("跳转到这里")[1].performTouchInput { longClick() }
        compose.onNodeWithText("删除存档").assertExists()
        compose.onNodeWithText("删除").performClick()
        // The manual save was the only slot, so deleting it leaves the list empty.
        assertTrue(story.saveSlots.isEmpty())
    }

    @Test
    fun historySettingsExitAndTapClosesMenu() {
        start()
        tap(0.25f); tap(0.25f)
        openMenu()
        // With the menu open, a tap near the left edge closes it instead of going back.
        tap(0.1f)
        assertFalse(story.isMenuOpen.value)
        openMenu()
        compose.onNodeWithText("历史").performClick()
        // The last node with each text is measured, and the ascending tops mean the log lists the
        // newest line at the top.
        val tops = listOf("跳转到这里", "第二句", "清晨的第一句").map { compose.onAllNodesWithText(it).fetchSemanticsNodes().last().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        compose.onNodeWithText("<").performClick()
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("退出设置").performScrollTo().performClick()
        shows("跳转到这里")
        openMenu()
        // Exiting returns to the story list, which shows the title again.
        compose.onNodeWithText("退出").performScrollTo().performClick()
        shows("测试剧本")
    }

    @Test
    fun skipRunsOverReadLinesAndAutoAdvancesUntilATap() {
        // a0 and a1 are marked read, so skipping from a0 runs through the jump and stops on a3,
        // the first unread line.
        start("a0", "a1")
        openMenu()
        compose.onNodeWithText("快进").performScrollTo().performClick()
        compose.waitUntil(5_000) { !story.isSkipping.value }
        shows("跳转到这里")
        // Marking a4 read lets the next skip reach the choice, where it stops.
        story.readLineIds.add("a4")
        openMenu()
        compose.onNodeWithText("快进").performScrollTo().performClick()
        compose.waitUntil(5_000) { !story.isSkipping.value }
        shows("做个选择吧")
        // Back on a3 with nothing read, the menu offers 快进（未读） in place of 快进, and clicking it
        // starts no skip.
        story.previousDialog(); compose.waitForIdle(); story.readLineIds.clear()
        openMenu()
        compose.onNodeWithText("快进（未读）").performScrollTo().performClick()
        assertFalse(story.isSkipping.value)
        tap(0.1f)

        story.previousDialog(); story.previousDialog()
        openMenu()
        compose.onNodeWithText("自动").performScrollTo().performClick()
        compose.mainClock.autoAdvance = false
        // "清晨的第一句" has 6 characters, so at speed 1 auto mode waits 6 × 150 + 1000 = 1900 ms. The
        // line is still shown at 1700 ms and replaced by 第二句 by 2100 ms.
        compose.mainClock.advanceTimeBy(1_700)
        shows("清晨的第一句")
        compose.mainClock.advanceTimeBy(400)
        shows("第二句")
        // The tap moves on once and ends auto mode, so ten more seconds leave a3 on screen.
        tap(0.25f)
        compose.mainClock.advanceTimeBy(10_000)
        shows("跳转到这里")
    }

    @Test
    fun leftHandModePinchZoomsAndPansBackgroundAndPutsPanelsLeft() {
        // Left-hand mode must be in preferences before launch.
        TestStories.prefs.edit().putBoolean("isLeftHandMode", true).commit()
        start()
        tap(0.25f); tap(0.25f); tap(0.25f)
        shows("做个选择吧")
        // The choice buttons sit near the left edge, less than 400 px in.
        assertTrue(left("去左边") < 400)
        assertEquals(BLUE, pixel(0.9f, 0.1f))
        // Pinching outward near the right side enlarges the background so that white covers the
        // point that was blue. The drag from right to left then pans the blue quarter back under
        // it.
        compose.onRoot().performTouchInput { pinch(Offset(width * 0.7f, centerY), Offset(width * 0.68f, centerY), Offset(width * 0.8f, centerY), Offset(width * 0.99f, centerY)) }
        assertEquals(WHITE, pixel(0.9f, 0.1f))
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.9f, centerY), Offset(width * 0.1f, centerY)) }
        assertEquals(BLUE, pixel(0.9f, 0.1f))
        compose.runOnIdle { story.toggleMenu() }
        // The menu panel sits on the left as well.
        assertTrue(left("菜单") < 400)
    }
}
