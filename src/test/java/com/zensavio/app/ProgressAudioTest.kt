/*
 * Drives the story player through MainActivity on Robolectric to check how reading progress, saves
 * and audio behave across lines and restarts. Each test writes an imported story with TestStories,
 * opens it from the story list with open, and advances it with tap. A cold start is simulated
 * either by building a fresh StoryViewModel on the same context or by relaunching after the
 * scenario is closed. The audio test records every MediaPlayer Robolectric creates and follows
 * their shadow states and volumes as lines change.
 */
package com.zensavio.app

import android.media.MediaPlayer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.Lifecycle
import com.zensavio.app.TestStories.get
import com.zensavio.app.TestStories.line
import com.zensavio.app.viewmodel.StoryViewModel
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProgressAudioTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = TestStories.close()

    private fun tap() = compose.onRoot().performTouchInput { click(Offset(width * 0.25f, height * 0.3f)) }

    /**
     * Launches MainActivity, goes to the story list and starts the story whose card shows title;
     * the returned activity gives access to its storyViewModel.
     */
    private fun open(title: String): MainActivity {
        val activity = TestStories.launch().get { it }
        compose.onNodeWithText("开始游戏 / 读档").performClick()
        compose.onNodeWithText(title).performClick()
        return activity
    }

    /**
     * Writes story imported_300 with 25 lines p0 to p24 and the title 长篇 from title.txt; 25 is the
     * denominator in the progress checks below.
     */
    private fun writeLongStory() = TestStories.write("imported_300", 1L, (0..24).map { line("p$it", "甲", "长篇第${it}句") },
        mapOf("title.txt" to "长篇".toByteArray()))

    @Test
    fun readLinesAreKnownAfterAColdStart() {
        writeLongStory()
        open("长篇")
        tap(); tap()
        compose.waitForIdle()
        // A StoryViewModel built fresh on the same context knows p0, shown on opening, and p1 and
        // p2, reached by the two taps, so read line ids are stored and not only held in memory.
        assertTrue(StoryViewModel(TestStories.context).readLineIds.containsAll(listOf("p0", "p1", "p2")))
    }

    @Test
    fun tenthLinesAutoSaveAndSavesSurviveAColdStart() {
        writeLongStory()
        // A slot with id 4 for another story is stored in saves_json beforehand, so the checks
        // below show it is kept and where new slots go around it.
        val stored = JSONObject().put("id", 4).put("storyId", "demo_01").put("dialogIndex", 1).put("characterName", "旁白")
            .put("snippet", "s").put("time", "t").put("progress", 0.1)
        TestStories.prefs.edit().putString("saves_json", JSONArray().put(stored).toString()).commit()
        val story = open("长篇").storyViewModel
        repeat(10) { tap() }
        assertEquals(listOf(-1 to 10, 4 to 1), story.saveSlots.map { it.id to it.dialogIndex })
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithText("存档").performClick()
        compose.onNodeWithText("退出").performScrollTo().performClick()
        compose.onNodeWithText("继续游戏").performClick()
        repeat(10) { tap() }
        compose.waitForIdle()

        val coldStart = StoryViewModel(TestStories.context)
        // The manual slot got id 5 and is listed after slot 4, while the auto-save stays first.
        assertEquals(listOf(-1 to 20, 4 to 1, 5 to 10), coldStart.saveSlots.map { it.id to it.dialogIndex })
        assertEquals(20f / 25, coldStart.saveSlots[0].progress)
        assertEquals(11f / 25, coldStart.saveSlots[2].progress)
    }

    @Test
    fun coldStartRestoresTheLastLineAndContinueResumesTheAutoSave() {
        writeLongStory()
        open("长篇")
        repeat(12) { tap() }
        compose.waitForIdle()
        TestStories.close()

        val story = TestStories.launch().get { it.storyViewModel }
        assertEquals("imported_300", story.currentStoryId)
        assertEquals(12, story.currentIndex.value)
        assertEquals(13, story.getHistoryLog().size)
        compose.onNodeWithText("开始游戏 / 读档").performClick()
        compose.onNodeWithText("继续游戏").performClick()
        compose.onNodeWithText("长篇第10句").assertExists()

        // once the story is deleted, a cold start falls back to its one line, with no history to go back to
        story.deleteImportedStory(story.importedStories.single())
        val afterDelete = StoryViewModel(TestStories.context)
        afterDelete.previousDialog(); afterDelete.nextDialog()
        assertEquals(0, afterDelete.currentIndex.value)
    }

    @Test
    fun bgmLoopsFadesSwitchesAndFollowsTheActivityWhileSfxPlaysOnce() {
        // The listener is called for each MediaPlayer created, so players lists them in creation
        // order.
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        ShadowMediaPlayer.setCreateListener { player, shadow -> players.add(player to shadow) }
        val dir = TestStories.write("imported_400", 1L, listOf(
            line("m0", "甲", "第一首", "bgmPath" to "a.mp3", "sfxPath" to "hit.wav"),
            line("m1", "甲", "还是第一首", "bgmPath" to "a.mp3"),
            line("m2", "甲", "第二首", "bgmPath" to "b.mp3"),
            line("m3", "甲", "安静下来"),
            line("m4", "甲", "第一首又来了", "bgmPath" to "a.mp3"),
            line("m5", "甲", "又安静了"),
            line("m6", "甲", "缺失的音乐", "bgmPath" to "gone.mp3", "sfxPath" to "gone.wav")
        ), mapOf("title.txt" to "乐章".toByteArray()))
        // Only these three files exist, each 16 bytes and given media info of 3000 ms length with
        // no prepare delay; gone.mp3 and gone.wav get no file.
        val sources = listOf("a.mp3", "hit.wav", "b.mp3").associateWith {
            DataSource.toDataSource(File(dir, it).apply { writeBytes(ByteArray(16)) }.absolutePath)
                .also { source -> ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(3000, 0)) }
        }
        val scenario = TestStories.launch()
        compose.onNodeWithText("开始游戏 / 读档").performClick()
        compose.onNodeWithText("乐章").performClick()
        compose.waitForIdle()
        // Opening shows m0, which starts the looping music a.mp3 and the one-shot effect hit.wav.
        val (bgmA, shadowA) = players.single { it.second.dataSource == sources["a.mp3"] }
        val sfx = players.single { it.second.dataSource == sources["hit.wav"] }.first
        assertTrue(bgmA.isLooping && bgmA.isPlaying && sfx.isPlaying && !sfx.isLooping)
        // After two seconds of main-looper time the fade-in of a.mp3 has reached full volume.
        ShadowLooper.idleMainLooper(2L, TimeUnit.SECONDS)
        assertEquals(1f, shadowA.leftVolume)

        // Moving the activity back to STARTED pauses the music, and RESUMED plays it again.
        scenario.moveToState(Lifecycle.State.STARTED)
        assertFalse(bgmA.isPlaying)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(bgmA.isPlaying)

        // m1 asks for the same a.mp3, so no player is created and the count stays at 2.
        tap(); compose.waitForIdle()
        assertEquals(2, players.size)
        // m2 switches to b.mp3: a new player starts and the a.mp3 player is released, as its END
        // state shows.
        tap(); compose.waitForIdle()
        val (bgmB, shadowB) = players.last()
        assertTrue(shadowB.dataSource == sources["b.mp3"] && bgmB.isPlaying)
        assertEquals(ShadowMediaPlayer.State.END, shadowA.state)

        // m3 has no music, so b.mp3 fades out; one second in, its volume lies between full and
        // silent.
        tap(); compose.waitForIdle()
        ShadowLooper.idleMainLooper(1L, TimeUnit.SECONDS)
        assertTrue(shadowB.leftVolume in 0.1f..0.95f)
        // a second fade-out within the first one's five seconds: both players still end
        tap(); tap(); compose.waitForIdle()
        // m4 starts a.mp3 on a fourth player and m5 fades it out while b.mp3 is still fading; six
        // seconds later both have ended.
        ShadowLooper.idleMainLooper(6L, TimeUnit.SECONDS)
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), listOf(shadowB.state, players.last().second.state))
        assertEquals(4, players.size)

        // music and a sound effect whose files are missing: the line still shows, both players are released
        tap(); compose.onNodeWithText("缺失的音乐").assertExists()
        // m6 names missing files: two more players, the fifth and sixth, are made and both end up
        // released.
        assertEquals(6, players.size)
        assertTrue(players.drop(4).all { it.second.state == ShadowMediaPlayer.State.END })
    }
}
