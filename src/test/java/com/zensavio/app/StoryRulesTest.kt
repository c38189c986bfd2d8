package com.zensavio.app

import androidx.compose.ui.graphics.Color
import com.zensavio.app.TestStories.line
import com.zensavio.app.TestStories.marker
import com.zensavio.app.data.Chapter
import com.zensavio.app.viewmodel.SaveSlot
import com.zensavio.app.viewmodel.StoryViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the player rests on, on the player's test story (see TestStories.writePlayerStory). */
@RunWith(RobolectricTestRunner::class)
class StoryRulesTest {
    private lateinit var story: StoryViewModel

    @Before
    fun load() {
        TestStories.writePlayerStory()
        story = StoryViewModel(TestStories.context)
        story.loadStory("imported_100")
    }

    /**
     * Moves to a line by setting the current index directly rather than through nextDialog.
     */
    private fun at(index: Int) = story.currentIndex.apply { value = index }

    @Test
    fun routingFollowsBranchJumpAndChoiceTargets() {
        story.nextDialog(); assertEquals(1, story.currentIndex.value)
        story.nextDialog(); assertEquals(3, story.currentIndex.value)
        // On the choice line a4 nextDialog does not move, and an unknown choice target is ignored.
        story.nextDialog(); story.nextDialog(); assertEquals(4, story.currentIndex.value)
        story.makeChoice("nowhere"); assertEquals(4, story.currentIndex.value)
        // From b0 in the left branch the next line skips c0 of the right branch and lands on b1 at
        // 7.
        story.makeChoice("b0"); story.nextDialog(); assertEquals(7, story.currentIndex.value)
        story.isAutoReading.value = true
        // At the last line nextDialog stays put and switches auto-reading off.
        story.nextDialog(); assertEquals(7, story.currentIndex.value)
        assertFalse(story.isAutoReading.value)
        // Back steps follow the path taken, 7 to 5 to 4, not the index order that would give c0 at
        // 6.
        story.previousDialog(); story.previousDialog(); assertEquals(4, story.currentIndex.value)
    }

    @Test
    fun chaptersComeFromAtMarkersAtTheirIndicesInTheCleanedScript() {
        assertEquals(listOf(Chapter("艾琳：清晨的第一句", 0), Chapter("鲍勃：跳转到这里", 3)), story.chapters.toList())
        assertEquals(8, story.currentScript.size)
        // A blank name leaves the text alone as the chapter title, and the trailing marker with no
        // line after it makes no chapter.
        TestStories.write("imported_200", 1L, listOf(line("x0", "旁白", "开场"), marker(), line("x1", "", "无名的一章"), marker()))
        story.loadStory("imported_200")
        assertEquals(listOf(Chapter("无名的一章", 1)), story.chapters.toList())
        assertEquals(listOf("x0", "x1"), story.currentScript.map { it.id })
    }

    @Test
    fun canSkipNextLooksAtTheLineThatWouldComeNext() {
        // From a1 the next line is a3 by the jump, so reading a2 does not help.
        at(1); story.readLineIds.add("a2")
        assertFalse(story.canSkipNext())
        story.readLineIds.add("a3")
        assertTrue(story.canSkipNext())
        // From b0 the next line is b1, so reading c0 does not help; at 7 nothing follows.
        at(5); story.readLineIds.add("c0")
        assertFalse(story.canSkipNext())
        story.readLineIds.add("b1")
        assertTrue(story.canSkipNext())
        at(7)
        assertFalse(story.canSkipNext())
    }

    @Test
    fun historyLogHoldsTheLast299StepsAndTheCurrentLine() {
        // each jump records the line it leaves: 0 first, then 0, 1, 2 ... 398 (mod 8); 400 steps in all
        repeat(400) { story.jumpToChapter(it % 8) }
        val log = story.getHistoryLog()
        assertEquals(300, log.size)
        assertEquals(story.currentScript[100 % 8], log.first())
        assertEquals(story.currentScript[399 % 8], log.last())
    }

    @Test
    fun namesTakeTheirEmojiColourElseThePaletteInTurn() {
        // A blank name gives an empty name with a fixed colour. 艾琳 keeps the colour of the emoji
        // it had in the script, and a name between two emoji loses both.
        assertEquals("" to Color(0xFF81D4FA), story.parseCharacterNameAndColor(" "))
        assertEquals("艾琳" to Color(0xFFF44336), story.parseCharacterNameAndColor("艾琳"))
        assertEquals("双色" to Color(0xFF2196F3), story.parseCharacterNameAndColor("🟢双色🔵"))
        // after 旁白 and 鲍勃 the script scan used two palette colours; five more new names wrap to the first
        val colours = listOf("丙", "丁", "戊", "己", "庚", "辛").map { story.parseCharacterNameAndColor(it).second }
        assertEquals(listOf(0xFFFFEB3B, 0xFFFF9800, 0xFF2196F3, 0xFF9C27B0, 0xFF00BCD4, 0xFFF44336).map { Color(it) }, colours)
        // A later emoji sets 丙's colour, and that colour stays with the plain name.
        assertEquals("丙" to Color(0xFF795548), story.parseCharacterNameAndColor("🟤 丙"))
        assertEquals(Color(0xFF795548), story.parseCharacterNameAndColor("丙").second)
    }

    @Test
    fun autoSaveOnEveryTenthLineReplacesOnlyThisStorysSlot() {
        // A slot for another story, which auto-saves must leave in place.
        story.saveSlots.add(SaveSlot(-1, "imported_100", 2, "艾琳", "s", "t", 0f))
        story.loadStory("demo_01", forceRestart = true)
        story.currentScript.take(5).forEach { story.readLineIds.add(it.id) }
        // Nine steps from 0 reach index 9 without an auto-save. The tenth reaches 10 and puts
        // demo_01's slot first, with progress as the 5 read lines over the script's length.
        repeat(9) { story.nextDialog() }
        assertEquals(listOf("imported_100"), story.saveSlots.map { it.storyId })
        story.nextDialog()
        assertEquals(listOf("demo_01" to 10, "imported_100" to 2), story.saveSlots.map { it.storyId to it.dialogIndex })
        assertEquals(5f / story.currentScript.size, story.saveSlots[0].progress)
        // At 20 the auto-save replaces this story's slot rather than adding one.
        repeat(10) { story.nextDialog() }
        assertEquals(listOf("demo_01" to 20, "imported_100" to 2), story.saveSlots.map { it.storyId to it.dialogIndex })
    }

    @Test
    fun manualSaveIdsCountOnFromTheLargestStoredOne() {
        // Two saves then one deletion leave one stored id. A reloaded model's new save makes 1 and
        // 2, the auto-save adds the slot with id -1, and a third model's save gets 3.
        story.createSave(); story.createSave()
        story.deleteSave(story.saveSlots.first())
        val reloaded = StoryViewModel(TestStories.context)
        reloaded.createSave()
        assertEquals(listOf(1, 2), reloaded.saveSlots.map { it.id })
        reloaded.autoSave()
        val again = StoryViewModel(TestStories.context).apply { createSave() }
        assertEquals(listOf(-1, 1, 2, 3), again.saveSlots.map { it.id })
    }

    @Test
    fun autoReadDelayIs150msACharacterPlusASecondOverTheSpeed() {
        val text = "一二三四五六七八九十一二三四五六七八九十"
        // 20 characters × 150 ms + 1000 ms gives 4000 ms at the default speed 1, and speed 2
        // halves it to 2000 ms.
        assertEquals(4000L, story.calculateAutoReadDelay(text))
        story.autoReadSpeed.value = 2.0f
        assertEquals(2000L, story.calculateAutoReadDelay(text))
    }
}
