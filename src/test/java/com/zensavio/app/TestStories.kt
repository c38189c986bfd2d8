/*
 * Builds on-disk story packages for the Robolectric tests: JSON script lines and @ chapter markers
 * go into script.json in a story's folder, with any image or config files beside it.
 * writePlayerStory lays out the one story both test classes use, with small solid-colour PNGs
 * whose colours the UI tests read back. pixel draws the activity's window into a bitmap for those
 * reads. launch, close and get manage the single MainActivity scenario the object keeps.
 */
package com.zensavio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

/** Story packages written the way an import leaves them, under filesDir/imported_stories. */
object TestStories {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Tests put the read-line history and the left-hand setting here before launch.
     */
    val prefs get() = context.getSharedPreferences("vnl_saves_data", Context.MODE_PRIVATE)

    fun dir(id: String) = File(context.filesDir, "imported_stories/$id")

    /** One script line; [extra] adds fields such as branchId or jumpToLineId. */
    fun line(id: String, name: String, text: String, vararg extra: Pair<String, Any>): JSONObject =
        JSONObject().put("id", id).put("characterName", name).put("text", text).apply { extra.forEach { put(it.first, it.second) } }

    /**
     * A chapter marker, text "@" with an empty name. Loading drops it from the script and starts a
     * chapter at the next line when one follows.
     */
    fun marker(): JSONObject = JSONObject().put("characterName", "").put("text", "@")

    /**
     * mkdirs keeps an existing folder, and writeText replaces any earlier script.json. The
     * folder's modification time is set last, because writing files into it changes that time.
     */
    fun write(id: String, time: Long, lines: List<JSONObject>, files: Map<String, ByteArray> = emptyMap()): File {
        val dir = dir(id).apply { mkdirs() }
        File(dir, "script.json").writeText(JSONArray(lines).toString())
        files.forEach { (name, bytes) -> File(dir, name).writeBytes(bytes) }
        dir.setLastModified(time)
        return dir
    }

    /**
     * Encodes a bitmap of one solid colour as PNG at quality 100.
     */
    fun png(color: Int, width: Int = 8, height: Int = 8): ByteArray =
        encode(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })

    private fun encode(bmp: Bitmap) = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** The player's test story: two chapters, a jump, a choice into two branches, images. */
    fun writePlayerStory(time: Long = 1_000L): File = write(
        "imported_100", time, listOf(
            marker(),
            line("a0", "🔴艾琳", "清晨的第一句", "backgroundPath" to "bg.png", "avatarPath" to "avatar.png",
                "sprites" to JSONArray().put(JSONObject().put("path", "hero.png").put("position", 64))),
            line("a1", "旁白", "第二句", "jumpToLineId" to "a3", "backgroundPath" to "bg2.png"),
            line("a2", "旁白", "被跳过的一句"),
            marker(),
            line("a3", "鲍勃", "跳转到这里", "backgroundPath" to "missing.png"),
            line("a4", "鲍勃", "做个选择吧", "backgroundPath" to "bg.png", "isChoiceNode" to true, "choices" to JSONArray()
                .put(JSONObject().put("text", "去左边").put("remark", "").put("targetLineId", "b0"))
                .put(JSONObject().put("text", "去右边").put("remark", "").put("targetLineId", "c0"))),
            line("b0", "艾琳", "左边的路", "branchId" to "left"),
            line("c0", "艾琳", "右边的路", "branchId" to "right"),
            line("b1", "艾琳", "左边的尽头", "branchId" to "left")
        ),
        mapOf("bg.png" to background(), "bg2.png" to png(YELLOW), "avatar.png" to png(0xFF00FF00.toInt()),
            "hero.png" to png(RED, 4, 8), "config.json" to """{"title":"测试剧本","orientation":0}""".toByteArray())
    )

    const val BLUE = 0xFF0000FF.toInt()
    const val WHITE = 0xFFFFFFFF.toInt()
    const val YELLOW = 0xFFFFFF00.toInt()
    const val RED = 0xFFFF0000.toInt()

    /** White, with its right quarter blue. */
    private fun background(): ByteArray {
        val bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(WHITE) }
        // Columns 6 and 7 of 8 make the image's right quarter blue.
        for (x in 6..7) for (y in 0..7) bmp.setPixel(x, y, BLUE)
        return encode(bmp)
    }

    /** The colour the activity's window shows at a point given as fractions of its size. */
    fun pixel(activity: MainActivity, xFraction: Float, yFraction: Float): Int {
        val root = activity.window.decorView
        // Draws the whole decor view on each call, so the colour reflects the screen at that
        // moment.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        return bmp.getPixel((root.width * xFraction).toInt(), (root.height * yFraction).toInt())
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts MainActivity after the test has written its files; [close] ends it after the test. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /**
     * Does nothing when no scenario is held, as in the rules tests, which never launch.
     */
    fun close() { scenario?.close(); scenario = null }

    /**
     * onActivity runs the block on the main thread and returns after it, so result is set before
     * the cast. The unchecked cast lets T be nullable.
     */
    fun <T> ActivityScenario<MainActivity>.get(block: (MainActivity) -> T): T {
        var result: T? = null
        onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
