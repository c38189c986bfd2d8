/*
 * Checks the settings screen and story package import on Robolectric with native graphics.
 * openSettings registers PackageProvider as the content source whose Uri pick hands back through
 * the activity-result shadow, so each import runs pick, then the app reads the Uri, then a toast
 * and a new folder under imported_stories. Packages are built in memory as zips, optionally
 * XOR-coded by vz, and the tests check titles, orientation, the in-progress overlay, extraction
 * rules, failures, and that an imported story plays from the list.
 */
package com.zensavio.app

import android.app.Activity
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.zensavio.app.TestStories.get
import com.zensavio.app.viewmodel.StoryViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsImportTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var activity: MainActivity

    private val script = """[{"id":"p0","characterName":"甲","text":"包里的第一句"},{"id":"p1","characterName":"乙","text":"包里的第二句"}]"""

    @Before
    fun openSettings() {
        // PackageProvider.packages is a companion map shared by all tests, so it is cleared before
        // each one.
        Robolectric.setupContentProvider(PackageProvider::class.java, PackageProvider.AUTHORITY)
        PackageProvider.packages.clear()
        activity = TestStories.launch().get { it }
        compose.onNodeWithText("系统设置").performClick()
    }

    @After
    fun tearDown() = TestStories.close()

    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() } }
    }.toByteArray()

    /** The .vz form: every byte XOR-ed with the key the app holds, the key running on across the whole file. */
    private fun vz(bytes: ByteArray): ByteArray {
        val key = "YOUR_VZ_KEY_HERE".toByteArray()
        // Byte i is XOR-ed with key[i % key.size], so the key position follows the byte position
        // in the whole file, and applying vz twice gives the input back.
        return ByteArray(bytes.size) { (bytes[it].toInt() xor key[it % key.size].toInt()).toByte() }
    }

    /** Picks [name] in the system picker (null: backs out of it). */
    private fun pick(name: String?) {
        compose.onNodeWithText("导入加密故事包 (.zip)").performClick()
        // The click must have started the system picker for any type; the result is then handed
        // straight to the activity, as the picker would.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("*/*", started.intent.type)
        // Backing out sends RESULT_CANCELED with no Intent; a choice sends RESULT_OK with the
        // provider Uri as data.
        val result = if (name == null) Activity.RESULT_CANCELED to null else Activity.RESULT_OK to Intent().setData(PackageProvider.uri(name))
        shadowOf(activity).receiveResult(started.intent, result.first, result.second)
    }

    /** The import ends on Dispatchers.Main, which posts to the paused main looper: run it while waiting. */
    private fun awaitToast(toast: String) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == toast }

    /**
     * Registers the bytes under name, picks them and waits for the expected toast; the importing
     * flag must already be cleared by then.
     */
    private fun import(name: String, bytes: ByteArray, toast: String) {
        PackageProvider.packages[name] = bytes
        pick(name)
        awaitToast(toast)
        assertFalse(activity.storyViewModel.isImporting.value)
    }

    /**
     * Story folders sorted by name; the !! fails the test if no import has created
     * imported_stories yet.
     */
    private fun importedDirs() = File(activity.filesDir, "imported_stories").listFiles()!!.sortedBy { it.name }

    private fun playsFromTheList(title: String) {
        compose.onNodeWithText("退出设置").performScrollTo().performClick()
        compose.onNodeWithText("开始游戏 / 读档").performClick()
        compose.onNodeWithText(title).performClick()
        compose.onNodeWithText("包里的第一句").assertExists()
    }

    @Test
    fun settingsApplyAtOnceAndAreKept() {
        // Pixel near the bottom-left corner, read before any setting changes, to compare with the
        // same pixel once day mode is chosen.
        val background = TestStories.pixel(activity, 0.02f, 0.98f)
        // Left-hand mode, keep screen on, day mode and a skip speed of 50 pages per second.
        for (button in listOf("左手", "开启", "日间", "50页/秒")) compose.onNodeWithText(button).performScrollTo().performClick()
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // The first slider sets the font size to 1.2, shown as 较大; the second sets the auto-read
        // rate to 2.0.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(2.0f) }
        compose.onNodeWithText("字体大小: 较大").assertExists()
        compose.onNodeWithText("自动阅读倍率: 2.0x").assertExists()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(0xFF121212.toInt(), background)
        assertEquals(0xFFFFFFFF.toInt(), TestStories.pixel(activity, 0.02f, 0.98f))

        // A new StoryViewModel reads every changed value back, so each is stored as soon as it is
        // set.
        val coldStart = StoryViewModel(activity.applicationContext)
        assertEquals(listOf(true, true, false, 50, 1.2f, 2.0f), with(coldStart) {
            listOf(isLeftHandMode.value, keepScreenOn.value, isDarkMode.value, skipSpeed.value, fontSizeMultiplier.value, autoReadSpeed.value)
        })

        compose.onNodeWithText("查看版本信息").performScrollTo().performClick()
        compose.onNodeWithText("关于应用").assertExists()
        compose.onNodeWithText("版本: v1.5.4").assertExists()
        // The settings screen has its own 关闭 button, so the match is limited to the one inside the
        // dialog.
        compose.onNode(hasText("关闭") and hasAnyAncestor(isDialog())).performClick()
        assertTrue(compose.onAllNodesWithText("关于应用").fetchSemanticsNodes().isEmpty())
        // The remaining 关闭 is the settings switch that turns keep-screen-on off, and the window
        // flag is cleared again.
        compose.onNodeWithText("关闭").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        compose.onNodeWithText("退出设置").performScrollTo().performClick()
        compose.onNodeWithText("开始游戏 / 读档").assertExists()
    }

    @Test
    fun zipWithConfigImportsBehindTheOverlayAndJoinsTheList() {
        // The gate holds openFile for up to ten seconds, so the overlay can be seen while the
        // import waits for the package.
        PackageProvider.gate = CountDownLatch(1)
        PackageProvider.packages["星海_export.zip"] = zip("config.json" to """{"title":"星海","orientation":1}""".toByteArray(), "script.json" to script.toByteArray())
        pick("星海_export.zip")
        compose.onNodeWithText("正在解密并导入故事，请稍候...").assertExists()
        // Counting down lets the waiting read go on, and clearing the gate keeps later reads from
        // blocking.
        PackageProvider.gate!!.countDown()
        PackageProvider.gate = null
        // The title 星海 and orientation 1 come from config.json, not from the file name.
        awaitToast("剧本：星海 导入成功！")
        assertTrue(compose.onAllNodesWithText("正在解密并导入故事，请稍候...").fetchSemanticsNodes().isEmpty())
        assertEquals(1, activity.storyViewModel.importedStories.single().orientation)
        playsFromTheList("星海")
    }

    @Test
    fun vzIsDecodedAndTitledFromItsName() {
        import("夜行_export.vz", vz(zip("script.json" to script.toByteArray())), "剧本：夜行 导入成功！")
        // With no config.json or title.txt in the package, the title is the file name without
        // _export and the extension, and it is written to title.txt.
        assertEquals("夜行", File(importedDirs().single(), "title.txt").readText())
        playsFromTheList("夜行")
    }

    @Test
    fun importRulesTitlesKeyRunningOnAndEntriesOutsideTheFolder() {
        // 20,000 random bytes make the package long enough to need many 1000-byte reads.
        val noise = Random(7).nextBytes(20_000)
        // read back 1000 bytes at a time, so the key has to run on across reads that do not fill the buffer
        val packageBytes = vz(zip("script.json" to script.toByteArray(), "noise.bin" to noise, "../escape.txt" to "x".toByteArray()))
        // The shadow resolver returns this stream for the Uri, and read hands back at most 1000
        // bytes per call.
        shadowOf(activity.contentResolver).registerInputStream(PackageProvider.uri("长卷.vz"), object : ByteArrayInputStream(packageBytes) {
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1000))
        })
        import("长卷.vz", packageBytes, "剧本：长卷 导入成功！")
        val dir = importedDirs().single()
        // The noise entry must come out byte for byte, which needs the key position to carry over
        // between short reads.
        assertTrue(noise.contentEquals(File(dir, "noise.bin").readBytes()))
        // The ../escape.txt entry must not be written beside the story folders.
        assertFalse(File(dir.parentFile, "escape.txt").exists())
        import("故事.zip", zip("script.json" to script.toByteArray()), "剧本：故事 导入成功！")
        import("无扩展名", zip("script.json" to script.toByteArray()), "剧本：无扩展名 导入成功！")
        // Titles drop .vz and .zip and keep a name that has no extension; the folder names sort in
        // import order here.
        assertEquals(listOf("长卷", "故事", "无扩展名"), importedDirs().map { File(it, "title.txt").readText() })
    }

    @Test
    fun brokenFileFailsAndABackedOutPickImportsNothing() {
        import("坏掉的.zip", zip("script.json" to script.toByteArray()).copyOf(40), "解析失败！")
        // A package cut to 40 bytes fails with 解析失败！, and the import button is back with no
        // overlay left.
        compose.onNodeWithText("导入加密故事包 (.zip)").assertExists()
        assertTrue(compose.onAllNodesWithText("正在解密并导入故事，请稍候...").fetchSemanticsNodes().isEmpty())
        // The toast is reset so the null check below shows that backing out of the picker raises
        // no toast.
        ShadowToast.reset()
        val before = importedDirs().size
        pick(null)
        compose.waitForIdle()
        // Backing out adds no folder.
        assertEquals(before, importedDirs().size)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
