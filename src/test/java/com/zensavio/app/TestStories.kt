package com.zensavio.app

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

/** Story packages written the way an import leaves them, under filesDir/imported_stories. */
object TestStories {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("vnl_saves_data", Context.MODE_PRIVATE)

    fun dir(id: String) = File(context.filesDir, "imported_stories/$id")

    /** One script line; [extra] adds fields such as branchId or jumpToLineId. */
    fun line(id: String, name: String, text: String, vararg extra: Pair<String, Any>): JSONObject =
        JSONObject().put("id", id).put("characterName", name).put("text", text).apply { extra.forEach { put(it.first, it.second) } }

    fun marker(): JSONObject = JSONObject().put("characterName", "").put("text", "@")

    fun write(id: String, time: Long, lines: List<JSONObject>, files: Map<String, ByteArray> = emptyMap()): File {
        val dir = dir(id).apply { mkdirs() }
        File(dir, "script.json").writeText(JSONArray(lines).toString())
        files.forEach { (name, bytes) -> File(dir, name).writeBytes(bytes) }
        dir.setLastModified(time)
        return dir
    }

    fun png(color: Int, width: Int = 8, height: Int = 8): ByteArray {
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** The player's test story: two chapters, a jump, a choice into two branches, images. */
    fun writePlayerStory(time: Long = 1_000L): File = write(
        "imported_100", time, listOf(
            marker(),
            line("a0", "🔴艾琳", "清晨的第一句", "backgroundPath" to "bg.png", "avatarPath" to "avatar.png",
                "sprites" to JSONArray().put(JSONObject().put("path", "hero.png").put("position", 64))),
            line("a1", "旁白", "第二句", "jumpToLineId" to "a3"),
            line("a2", "旁白", "被跳过的一句"),
            marker(),
            line("a3", "鲍勃", "跳转到这里"),
            line("a4", "鲍勃", "做个选择吧", "isChoiceNode" to true, "choices" to JSONArray()
                .put(JSONObject().put("text", "去左边").put("remark", "").put("targetLineId", "b0"))
                .put(JSONObject().put("text", "去右边").put("remark", "").put("targetLineId", "c0"))),
            line("b0", "艾琳", "左边的路", "branchId" to "left"),
            line("c0", "艾琳", "右边的路", "branchId" to "right"),
            line("b1", "艾琳", "左边的尽头", "branchId" to "left")
        ),
        mapOf("bg.png" to png(0xFF0000FF.toInt()), "avatar.png" to png(0xFF00FF00.toInt()), "hero.png" to png(0xFFFF0000.toInt(), 4, 8))
    ).also { File(it, "config.json").writeText("""{"title":"测试剧本","orientation":0}""") }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts MainActivity after the test has written its files; [close] ends it after the test. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun close() { scenario?.close(); scenario = null }

    fun <T> ActivityScenario<MainActivity>.get(block: (MainActivity) -> T): T {
        var result: T? = null
        onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
