/*
 * Drives a visual-novel reader by loading a script, walking through its lines, and persisting
 * progress, saves and settings. A script comes either from the built-in DemoStory map or from a
 * story folder unpacked from an imported ZIP, and lines marked "@" become chapter entries.
 * Navigation moves currentIndex by jump target, player choice or same-branch order, and pushes the
 * old index onto historyStack. Most navigation methods then call saveTransientState so init can
 * resume that index and history on the next launch. Save slots, read line ids and display settings
 * all live in one SharedPreferences file. playAudioForCurrentNode keeps one looping BGM player,
 * with fades, and one sound-effect player.
 */
package com.zensavio.app.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.zensavio.app.data.Chapter
import com.zensavio.app.data.Choice
import com.zensavio.app.data.DemoStory
import com.zensavio.app.data.DialogNode
import com.zensavio.app.data.SpriteData
import com.zensavio.app.data.Story
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * context is used for SharedPreferences, the files and cache directories, the content resolver,
 * raw resources and toasts, so it must stay valid for the life of this object.
 */
class StoryViewModel(val context: Context) {

    /**
     * Holds the id that loadStory and the save slots key on; ids starting with "imported_" name a
     * folder under imported_stories, and any other id is looked up in DemoStory.scripts.
     */
    var currentStoryId = "demo_01"
    /**
     * Is null for built-in stories; for imported ones it is the story folder, and BGM and
     * sound-effect paths resolve against it.
     */
    var currentStoryDir: File? = null
    /**
     * Stays true from the start of importStoryZip until its success or failure branch resets it on
     * the main thread.
     */
    val isImporting = mutableStateOf(false)
    val chapters = mutableStateListOf<Chapter>()
    /**
     * The !! requires DemoStory.scripts to contain "demo_01"; init replaces this list right away
     * through loadStory.
     */
    var currentScript = DemoStory.scripts[currentStoryId]!!
    /**
     * Is a position in currentScript, not a line id, so it is only meaningful together with
     * currentStoryId.
     */
    val currentIndex = mutableStateOf(0)
    val isUiVisible = mutableStateOf(true)
    val isMenuOpen = mutableStateOf(false)
    /**
     * The code sets this to "none", "save" or "history".
     */
    val currentSubMenu = mutableStateOf("none")
    /**
     * nextDialog, makeChoice, previousDialog, jumpToChapter and loadSave clear this flag and
     * isSkipping, and nextDialog clears both at a choice node or at the end of a branch.
     */
    val isAutoReading = mutableStateOf(false)
    val isSkipping = mutableStateOf(false)

    /**
     * Loaded in init and written by saveSettings under the key "skipSpeed".
     */
    val skipSpeed = mutableStateOf(20)
    /**
     * Divides the delay in calculateAutoReadDelay, so a larger value reads faster.
     */
    val autoReadSpeed = mutableStateOf(1.0f)
    val isDarkMode = mutableStateOf(true)
    val fontSizeMultiplier = mutableStateOf(1.0f)
    val isLeftHandMode = mutableStateOf(false)
    val keepScreenOn = mutableStateOf(false)

    /**
     * Manual saves get ids from nextSaveId, starting at 0, while each story can have one automatic
     * save with id -1; the whole list is mirrored to "saves_json".
     */
    val saveSlots = mutableStateListOf<SaveSlot>()
    val importedStories = mutableStateListOf<Story>()
    /**
     * The whole set is rewritten under "read_lines_history" each time a new id is added, and it is
     * reloaded in init.
     */
    val readLineIds = mutableSetOf<String>() // 已读台词 ID 集合
    private val prefs = context.getSharedPreferences("vnl_saves_data", Context.MODE_PRIVATE)

    /**
     * Holds indices into currentScript, not line ids; it is stored as a comma-joined string in
     * saves and transient state, and previousDialog pops it.
     */
    private val historyStack = mutableListOf<Int>()
    /**
     * loadSavesFromDisk sets this to the largest stored id plus one, so the automatic save's -1
     * alone yields 0.
     */
    private var nextSaveId = 0
    /**
     * Maps a cleaned character name to its colour; preScanCharacterColors clears it each time a
     * story loads.
     */
    private val characterColorMap = mutableMapOf<String, Color>()
    private var autoColorIndex = 0


    /**
     * Names without an emoji marker take the next colour in this list, wrapping round by modulo.
     */
    private val autoColorPalette = listOf(
        Color(0xFFF44336), Color(0xFF4CAF50), Color(0xFFFFEB3B),
        Color(0xFFFF9800), Color(0xFF2196F3), Color(0xFF9C27B0), Color(0xFF00BCD4)
    )

    private val emojiColorMap = mapOf(
        "🔴" to Color(0xFFF44336), "🟢" to Color(0xFF4CAF50), "🟡" to Color(0xFFFFEB3B),
        "🟠" to Color(0xFFFF9800), "🔵" to Color(0xFF2196F3), "🟣" to Color(0xFF9C27B0),
        "⚫" to Color(0xFFBDBDBD), "⚫\uFE0F" to Color(0xFFBDBDBD), "⚪" to Color(0xFFFFFFFF),
        "⚪\uFE0F" to Color(0xFFFFFFFF), "🟤" to Color(0xFF795548)
    )



    /**
     * Strips every listed emoji found in the name, checked in map order so the last match sets the
     * colour, then trims the result. An emoji colour always overwrites the cached entry; otherwise
     * a new name takes the next palette colour. For example, "🔵Guard" gives ("Guard", 0xFF2196F3),
     * while a plain "Guard" gives its cached colour or the next palette colour. Because it writes
     * to characterColorMap and autoColorIndex, autoSave, createSave and chapter building can also
     * assign colours.
     */
    fun parseCharacterNameAndColor(rawName: String): Pair<String, Color> {
        if (rawName.isBlank()) return Pair("", Color(0xFF81D4FA))
        var cleanName = rawName
        var assignedColor: Color? = null
        emojiColorMap.forEach { (emoji, color) -> if (cleanName.contains(emoji)) { cleanName = cleanName.replace(emoji, ""); assignedColor = color } }
        cleanName = cleanName.trim()
        if (assignedColor != null) { characterColorMap[cleanName] = assignedColor; return Pair(cleanName, assignedColor) }
        if (!characterColorMap.containsKey(cleanName)) { characterColorMap[cleanName] = autoColorPalette[autoColorIndex % autoColorPalette.size]; autoColorIndex++ }
        return Pair(cleanName, characterColorMap[cleanName]!!)
    }

    fun markCurrentLineAsRead() {
        // Returns without writing anything when the index is outside the script.
        val currentId = currentScript.getOrNull(currentIndex.value)?.id ?: return
        if (readLineIds.add(currentId)) { // 如果是新读到的台词
            prefs.edit().putStringSet("read_lines_history", readLineIds).apply()
        }
    }

    // 🌟 检查是否可以快进 (检查下一句是否是已读状态)
    fun canSkipNext(): Boolean {
        // Picks the following line the same way nextDialog does: a found jump target first,
        // otherwise the next line in the same branch. It returns true only if that line's id is
        // already in readLineIds, and false at the end of a branch. If jumpToLineId names no line,
        // the code falls through to the branch search.
        val currentNode = currentScript[currentIndex.value]

        // 1. 如果当前处于跳转节点，检查真实跳转目标
        if (currentNode.jumpToLineId != null) {
            val targetIndex = currentScript.indexOfFirst { it.id == currentNode.jumpToLineId }
            if (targetIndex != -1) {
                return readLineIds.contains(currentScript[targetIndex].id)
            }
        }

        // 🌟 2. 按照分支逻辑去找下一句台词
        val nextIndex = currentScript.indices.firstOrNull {
            it > currentIndex.value && currentScript[it].branchId == currentNode.branchId
        } ?: -1

        if (nextIndex != -1) {
            return readLineIds.contains(currentScript[nextIndex].id)
        }

        return false
    }

    // 🌟 持久化当前阅读进度
    private fun saveTransientState() {
        // Writes the three values that init reads back to resume reading; apply writes
        // asynchronously.
        prefs.edit()
            .putString("transient_story_id", currentStoryId)
            .putInt("transient_index", currentIndex.value)
            .putString("transient_history", historyStack.joinToString(","))
            .apply()
    }


    // 静默自动保存引擎
    fun autoSave() {
        // Skips saving rather than indexing past the end of the script.
        if (currentScript.isEmpty() || currentIndex.value >= currentScript.size) return
        val currentNode = currentScript[currentIndex.value]
        // Keeps the first 12 characters and adds "..." only when the text is longer than that.
        val snippet = if (currentNode.text.length > 12) currentNode.text.take(12) + "..." else currentNode.text
        // 日期格式：月-日 小时:分钟
        val currentTime = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date())
        // progress is the share of this script's lines already read; for example, 30 read lines
        // out of 120 give 0.25.
        val readCount = currentScript.count { readLineIds.contains(it.id) }
        val progress = readCount.toFloat() / currentScript.size
        val historyStr = historyStack.joinToString(",")
        val displayName = parseCharacterNameAndColor(currentNode.characterName).first

        // Id -1 marks the slot as the automatic save, which loadStory looks up to resume a story.
        val newAutoSlot = SaveSlot(-1, currentStoryId, currentIndex.value, displayName, snippet, currentTime, progress, historyStr)

        // 替换该剧本已有的自动存档，没有则将新记录置顶
        val oldIndex = saveSlots.indexOfFirst { it.id == -1 && it.storyId == currentStoryId }
        if (oldIndex != -1) {
            saveSlots[oldIndex] = newAutoSlot
        } else {
            saveSlots.add(0, newAutoSlot)
        }
        saveSavesToDisk()
    }

    // 提取历史记录
    fun getHistoryLog(): List<DialogNode> {
        // Returns at most 300 nodes: the last 299 history entries plus the current line. For
        // example, with 350 entries startIndex is 51. Indices outside the current script are
        // skipped, so history left over from another script cannot throw.
        val log = mutableListOf<DialogNode>()
        val startIndex = maxOf(0, historyStack.size - 299)
        for (i in historyStack.subList(startIndex, historyStack.size)) {
            if (i in currentScript.indices) {
                log.add(currentScript[i])
            }
        }
        if (currentIndex.value in currentScript.indices) {
            log.add(currentScript[currentIndex.value])
        }
        return log
    }

    /**
     * Creates imported_stories under filesDir on first use, so every caller gets an existing
     * directory.
     */
    private fun getImportedDir(): File {
        val dir = File(context.filesDir, "imported_stories")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Copies, optionally XOR-decodes and unzips the picked file into a new folder, then refreshes
     * importedStories. The file work runs on the IO dispatcher, and the toast and flag updates
     * switch back to Main.
     */
    fun importStoryZip(uri: Uri) {
        isImporting.value = true
        CoroutineScope(Dispatchers.IO).launch {
            // The "imported_" prefix is what loadStory uses to read the script from disk rather
            // than from DemoStory.
            val storyId = "imported_${System.currentTimeMillis()}"
            val targetDir = File(getImportedDir(), storyId)
            try {
                // 1. 获取文件名并识别格式
                var fileName = "Imported_Story.zip"
                // Uses the provider's display name when it has one; otherwise the fixed fallback
                // name stays, which ends in ".zip" and so is treated as not encoded.
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (nameIndex != -1) fileName = cursor.getString(nameIndex)
                    }
                }
                // A ".vz" suffix in any letter case selects the XOR decoding below.
                val isEncrypted = fileName.endsWith(".vz", ignoreCase = true)

                // Each substringBeforeLast returns the whole string when its marker is missing. So
                // "Tale_export.zip" becomes "Tale", and "Tale.vz" becomes "Tale" as well.
                val cleanTitle = fileName.substringBeforeLast("_export").substringBeforeLast(".zip").substringBeforeLast(".vz")
                targetDir.mkdirs()

                // 2. 解密与复制流
                val tempFile = File(context.cacheDir, "temp_import_file")
                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    FileOutputStream(tempFile).use { fos ->
                        if (isEncrypted) {
                            val key = "YOUR_VZ_KEY_HERE".toByteArray()
                            // keyIndex is kept across reads, so the key continues where the
                            // previous 8192-byte chunk stopped instead of restarting at each
                            // chunk.
                            val buffer = ByteArray(8192); var bytesRead: Int; var keyIndex = 0
                            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                for (i in 0 until bytesRead) { buffer[i] = (buffer[i].toInt() xor key[keyIndex % key.size].toInt()).toByte(); keyIndex++ }
                                fos.write(buffer, 0, bytesRead)
                            }
                        } else { inputStream.copyTo(fos) }
                    }
                }

                // 3. ZIP 解压
                FileInputStream(tempFile).use { fis ->
                    ZipInputStream(fis).use { zis ->
                        var ze = zis.nextEntry
                        while (ze != null) {
                            // Entry names may contain folder parts, so one entry can create a
                            // nested path inside targetDir.
                            val newFile = File(targetDir, ze.name)
                            // 跳过路径超出目标目录的条目
                            if (!newFile.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) { zis.closeEntry(); ze = zis.nextEntry; continue }
                            if (ze.isDirectory) newFile.mkdirs()
                            else { newFile.parentFile?.mkdirs(); FileOutputStream(newFile).use { fos -> zis.copyTo(fos) } }
                            zis.closeEntry(); ze = zis.nextEntry
                        }
                    }
                }
                tempFile.delete()

                // When config.json is present, no title.txt is written, because
                // loadImportedStories reads the title from config.json.
                val configFile = File(targetDir, "config.json")
                if (!configFile.exists()) {
                    // 普通打包，写入 title.txt
                    File(targetDir, "title.txt").writeText(cleanTitle)
                }
                // 自带 config.json 时沿用其中的设定

                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "剧本：$cleanTitle 导入成功！", Toast.LENGTH_LONG).show()
                    // Reloading here makes the new folder show up in importedStories right away.
                    loadImportedStories(); isImporting.value = false

                }
            } catch (e: Exception) {
                // Any failure clears the importing flag and removes the partly filled targetDir; the
                // temp file is left in place.
                targetDir.deleteRecursively()
                withContext(Dispatchers.Main) { Toast.makeText(context, "解析失败！", Toast.LENGTH_LONG).show(); isImporting.value = false }
            }
        }
    }

    /**
     * Rebuilds importedStories from each subfolder of imported_stories. The title comes from
     * config.json's "title" if present, otherwise from a non-blank title.txt, otherwise from the
     * folder name. The list is sorted newest first by folder modification time. If listing throws,
     * the stories collected before the error still replace the list.
     */
    fun loadImportedStories() {
        val tempList = mutableListOf<Story>()
        try {
            val importDir = getImportedDir()
            importDir.listFiles()?.forEach { dir ->
                if (dir.isDirectory) {
                    var title = dir.name
                    // SCREEN_ORIENTATION_FULL_USER is the default orientation, used when
                    // config.json lacks the field or cannot be parsed.
                    var orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER

                    val configFile = File(dir, "config.json")
                    if (configFile.exists()) {
                        try {
                            val json = JSONObject(configFile.readText())
                            title = json.optString("title", dir.name)
                            orientation = json.optInt("orientation", ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
                        } catch (e: Exception) {}
                    } else {
                        val titleFile = File(dir, "title.txt")
                        if (titleFile.exists()) { title = titleFile.readText().takeIf { it.isNotBlank() } ?: dir.name }
                    }

                    // 获取封面
                    val coverFile = dir.listFiles()?.find { it.name.startsWith("cover.") }
                    tempList.add(Story(
                        id = dir.name,
                        title = title,
                        coverPath = coverFile?.absolutePath,
                        orientation = orientation,
                        isImported = true,
                        importTime = dir.lastModified()
                    ))
                }
            }
            tempList.sortByDescending { it.importTime }
        } catch (e: Exception) { e.printStackTrace() }
        importedStories.clear()
        importedStories.addAll(tempList)
    }

    // 🌟 彻底删除剧本并自动擦除日志
    fun deleteImportedStory(story: Story) {
        // Removes the story's line ids from readLineIds before deleting the folder, since
        // afterwards script.json can no longer be read. If the script fails to parse, those ids
        // stay in the set.
        val dir = File(getImportedDir(), story.id)
        if (dir.exists()) {
            // 提取台词 ID 并从历史记录中抹除
            val scriptFile = File(dir, "script.json")
            if (scriptFile.exists()) {
                try {
                    val arr = JSONArray(scriptFile.readText())
                    var changed = false
                    for (i in 0 until arr.length()) {
                        val id = arr.getJSONObject(i).optString("id", "")
                        if (readLineIds.remove(id)) changed = true
                    }
                    if (changed) prefs.edit().putStringSet("read_lines_history", readLineIds).apply()
                } catch (e: Exception) {}
            }
            dir.deleteRecursively()
        }
        // Removes every slot for the story, including its automatic save, so none of them point to
        // a deleted script.
        saveSlots.removeAll { it.storyId == story.id }; saveSavesToDisk()
        loadImportedStories()
        Toast.makeText(context, "故事已删除", Toast.LENGTH_SHORT).show()
    }

    // ==========================================
    // 剧本加载引擎
    // ==========================================
    fun loadStory(storyId: String, isRestoring: Boolean = false, forceRestart: Boolean = false) {
        currentStoryId = storyId
        val rawScript = mutableListOf<DialogNode>()

        // 1. 解析原始台词数据
        if (storyId.startsWith("imported_")) {
            val importDir = getImportedDir()
            currentStoryDir = File(importDir, storyId)
            val jsonFile = File(currentStoryDir, "script.json")
            if (jsonFile.exists()) {
                try {
                    val jsonString = jsonFile.readText().trim()
                    // Only a top-level JSON array is parsed; anything else leaves rawScript empty,
                    // which leads to the placeholder line below.
                    if (jsonString.isNotEmpty() && jsonString.startsWith("[")) {
                        val jsonArray = JSONArray(jsonString)
                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(i)
                            val choices = mutableListOf<Choice>()
                            val choicesArray = obj.optJSONArray("choices")
                            if (choicesArray != null) {
                                // A choice that lacks text, remark or targetLineId throws. The
                                // catch below then stops parsing, and the lines added before the
                                // bad one are kept.
                                for (j in 0 until choicesArray.length()) { val cObj = choicesArray.getJSONObject(j); choices.add(Choice(cObj.getString("text"), cObj.getString("remark"), cObj.getString("targetLineId"))) }
                            }

                            // 🌟 解析立绘数据（含 position）
                            val sprites = mutableListOf<SpriteData>()
                            // A "sprites" array takes priority; the old single "characterPath"
                            // field is read only when that array is absent, and a literal "null"
                            // string is ignored.
                            val spritesArray = obj.optJSONArray("sprites")
                            if (spritesArray != null) {
                                for (j in 0 until spritesArray.length()) {
                                    val sObj = spritesArray.getJSONObject(j)
                                    sprites.add(SpriteData(sObj.getString("path"), sObj.optInt("position", 64)))
                                }
                            } else if (obj.has("characterPath") && obj.getString("characterPath") != "null" && obj.getString("characterPath").isNotBlank()) {
                                // 兼容旧版本的单人物路径
                                sprites.add(SpriteData(obj.getString("characterPath"), 64))
                            }

                            rawScript.add(DialogNode(
                                id = obj.optString("id", UUID.randomUUID().toString()),
                                characterName = obj.optString("characterName", ""),
                                text = obj.optString("text", ""),
                                avatarPath = obj.optString("avatarPath", "").takeIf { it.isNotBlank() },
                                backgroundPath = obj.optString("backgroundPath", "").takeIf { it.isNotBlank() },
                                sprites = sprites, // 注入立绘列表
                                bgmPath = obj.optString("bgmPath", "").takeIf { it.isNotBlank() },
                                sfxPath = obj.optString("sfxPath", "").takeIf { it.isNotBlank() },
                                isChoiceNode = obj.optBoolean("isChoiceNode", false),
                                choices = choices,
                                jumpToLineId = obj.optString("jumpToLineId", "").takeIf { it.isNotBlank() },
                                branchId = obj.optString("branchId", "main")
                            ))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace() // 只打印日志
                }
            }
        } else {
            currentStoryDir = null
            // An unknown built-in id falls back to the "demo_01" script, although currentStoryId
            // keeps the id that was passed in.
            val memoryScript = DemoStory.scripts[storyId] ?: DemoStory.scripts["demo_01"]!!
            rawScript.addAll(memoryScript)
        }

        // 2. 提取 @ 章节标记
        val finalScript = mutableListOf<DialogNode>()
        val tempChapters = mutableListOf<Chapter>()
        var i = 0
        // An "@" line with a blank character name is dropped, and the line after it becomes a
        // chapter start at its index in finalScript. For example, raw [A, @, B, C] gives final [A,
        // B, C] with a chapter at index 1 titled with B's name and text. An "@" as the last line
        // is simply dropped.
        while (i < rawScript.size) {
            val node = rawScript[i]
            // 检测是否是 @章节 标记
            if (node.characterName.isBlank() && node.text.trim() == "@") {
                if (i + 1 < rawScript.size) {
                    val nextNode = rawScript[i + 1]
                    val cleanName = parseCharacterNameAndColor(nextNode.characterName).first
                    val title = if (cleanName.isNotBlank()) "$cleanName：${nextNode.text}" else nextNode.text
                    tempChapters.add(Chapter(title, finalScript.size))
                    finalScript.add(nextNode)
                    i += 2
                    continue
                }
                i++
                continue
            }
            finalScript.add(node)
            i++
        }

        // 3. 应用洗好的数据
        currentScript = if (finalScript.isNotEmpty()) finalScript else listOf(DialogNode(characterName = "系统", text = "剧本解析失败或为空，请检查打包文件"))
        chapters.clear()
        chapters.addAll(tempChapters)



        // Colours are reassigned per story in the order characters first appear, before any line
        // is shown.
        preScanCharacterColors()

        if (!isRestoring) {
            historyStack.clear()
            val existingAuto = saveSlots.find { it.id == -1 && it.storyId == storyId }
            // A saved index past the end of the current script restarts at 0, but the saved
            // history string is still restored.
            if (existingAuto != null && !forceRestart) {
                currentIndex.value = if (existingAuto.dialogIndex < currentScript.size) existingAuto.dialogIndex else 0
                if (existingAuto.history.isNotBlank()) historyStack.addAll(existingAuto.history.split(",").map { it.toInt() })
            } else { currentIndex.value = 0 }
            // Only the non-restoring path persists here; the restoring callers set the index and
            // history themselves first.
            saveTransientState()
        }
    }

    /**
     * Unlike parseCharacterNameAndColor, this stops at the first matching emoji, and a name's
     * first appearance fixes its colour. A later line that adds an emoji to the same name does not
     * change it, and names that are empty after trimming are skipped.
     */
    private fun preScanCharacterColors() { characterColorMap.clear(); autoColorIndex = 0; for (node in currentScript) { if (node.characterName.isBlank()) continue; var temp = node.characterName; var match: Color? = null; for ((emoji, color) in emojiColorMap) { if (temp.contains(emoji)) { temp = temp.replace(emoji, ""); match = color; break } }; temp = temp.trim(); if (temp.isEmpty() || characterColorMap.containsKey(temp)) continue; if (match != null) { characterColorMap[temp] = match } else { characterColorMap[temp] = autoColorPalette[autoColorIndex % autoColorPalette.size]; autoColorIndex++ } } }

    /**
     * Is assigned only after the new player has been prepared and started, so a failed load leaves
     * it null.
     */
    private var bgmPlayer: MediaPlayer? = null

    /**
     * Is the BGM path or the resource id as text; while consecutive lines give the same value, the
     * track keeps playing without a restart.
     */
    private var currentBgmIdentifier: String? = null
    private var sfxPlayer: MediaPlayer? = null
    // 🌟 BGM 淡出专属播放器
    private var fadingBgmPlayer: MediaPlayer? = null

    /**
     * Must be called after currentIndex changes, because it compares the node's BGM with the one
     * playing. isResuming suppresses the line's sound effect so that returning to a line does not
     * replay it.
     */
    fun playAudioForCurrentNode(isResuming: Boolean = false) {
        val node = currentScript[currentIndex.value]

        // 🌟 用「文件名（或资源ID）」作为 BGM 的唯一标识
        // 音乐源头不变时，不会触发重新加载
        val newBgmIdentifier = node.bgmPath ?: node.bgmResId?.toString()

        // 如果这首音乐的身份和当前响着的不一样，才需要进行淡入淡出
        if (newBgmIdentifier != currentBgmIdentifier) {

            // Clearing bgmPlayer first also makes an unfinished fade-in of the old track stop at
            // its next step.
            val oldBgm = bgmPlayer
            bgmPlayer = null // 架空旧引用

            if (oldBgm != null) {
                if (newBgmIdentifier == null) {
                    // Case A：音乐消失 -> 必须【在后台慢慢淡出】
                    fadingBgmPlayer = oldBgm
                    CoroutineScope(Dispatchers.Main).launch {
                        // The fade-out takes 51 steps of 100 ms, about 5 s; it stops early if
                        // fadingBgmPlayer is reassigned, and either way the loop releases its player.
                        for (vol in 50 downTo 0) {
                            // Also breaks when stopAudio has cleared fadingBgmPlayer; the stop and
                            // release after the loop are then wrapped in try, so a second release
                            // does not escape.
                            if (fadingBgmPlayer != oldBgm) break
                            val v = vol / 50f
                            try { oldBgm.setVolume(v, v) } catch (e: Exception) {}
                            delay(100)
                        }
                        // 淡出结束，彻底销毁，释放内存
                        try { oldBgm.stop(); oldBgm.release() } catch (e: Exception) {}
                        if (fadingBgmPlayer == oldBgm) fadingBgmPlayer = null
                    }
                } else {
                    // Case B：音乐变更（或切歌） -> 立即停止旧音乐，绝不重叠
                    try { oldBgm.stop(); oldBgm.release() } catch (e: Exception) {}
                }
            }

            // The identifier is recorded even if the load below fails, so the same line does not
            // retry loading the track.
            currentBgmIdentifier = newBgmIdentifier

            // Case C：传入了新音乐 -> 启动新音乐淡入
            if (newBgmIdentifier != null) {
                val newBgm = MediaPlayer()
                val currentDir = currentStoryDir

                try {
                    // A bgmPath is used only for imported stories; without a story folder the code
                    // falls back to bgmResId. If neither applies, prepare throws and the player is
                    // released.
                    if (node.bgmPath != null && currentDir != null) {
                        newBgm.setDataSource(File(currentDir, node.bgmPath).absolutePath)
                    } else if (node.bgmResId != null) {
                        val fd = context.resources.openRawResourceFd(node.bgmResId)
                        newBgm.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                        fd.close()
                    }

                    // prepare is synchronous and throws on a bad file; that player is released and no BGM plays.
                    newBgm.prepare()
                    newBgm.isLooping = true
                    newBgm.setVolume(0f, 0f) // 出生就是 0 音量

                    newBgm.start()

                    // 🌟 逐步淡入
                    CoroutineScope(Dispatchers.Main).launch {
                        // Ramps the volume from 0.05 to 1.0 in 20 steps of 50 ms, about 1 s.
                        // Because Dispatchers.Main posts the coroutine, bgmPlayer is set below
                        // before the first step runs when this is called on the main thread.
                        for (vol in 1..20) {
                            if (bgmPlayer != newBgm) break // 如果中途又被打断了，立刻停止淡入
                            val v = vol / 20f
                            try { newBgm.setVolume(v, v) } catch (e: Exception) {}
                            delay(50)
                        }
                    }
                    bgmPlayer = newBgm
                } catch (e: Exception) { newBgm.release() }
            }
        }

        // 音效：非恢复播放时瞬时触发
        if (!isResuming && (node.sfxPath != null || node.sfxResId != null)) {
            // Any sound effect still playing is cut off so that only one effect plays at a time.
            sfxPlayer?.stop(); sfxPlayer?.release()
            val newSfx = MediaPlayer()
            val currentDir = currentStoryDir
            try {
                if (node.sfxPath != null && currentDir != null) {
                    newSfx.setDataSource(File(currentDir, node.sfxPath).absolutePath)
                } else if (node.sfxResId != null) {
                    val fd = context.resources.openRawResourceFd(node.sfxResId)
                    newSfx.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    fd.close()
                }
                newSfx.prepare(); newSfx.start()
                sfxPlayer = newSfx
            } catch (e: Exception) { newSfx.release(); sfxPlayer = null }
        }
    }

    /**
     * Pauses both players, and any error from a player is ignored.
     */
    fun pauseAudio() { try { if (bgmPlayer?.isPlaying == true) bgmPlayer?.pause(); if (sfxPlayer?.isPlaying == true) sfxPlayer?.pause() } catch (e: Exception) {} }
    /**
     * Only the BGM is resumed; a paused sound effect stays paused until the next effect replaces
     * it.
     */
    fun resumeAudio() { try { if (bgmPlayer?.isPlaying == false) bgmPlayer?.start() } catch (e: Exception) {} }

    /**
     * Resetting currentBgmIdentifier makes the next playAudioForCurrentNode call start the line's
     * BGM again from scratch.
     */
    fun stopAudio() {
        bgmPlayer?.stop(); bgmPlayer?.release(); bgmPlayer = null
        fadingBgmPlayer?.stop(); fadingBgmPlayer?.release(); fadingBgmPlayer = null
        currentBgmIdentifier = null
        sfxPlayer?.stop(); sfxPlayer?.release(); sfxPlayer = null
    }

    /**
     * The keys here match the ones init reads back.
     */
    fun saveSettings() { prefs.edit().putInt("skipSpeed", skipSpeed.value).putFloat("autoReadSpeed", autoReadSpeed.value).putBoolean("isDarkMode", isDarkMode.value).putFloat("fontSizeMultiplier", fontSizeMultiplier.value).putBoolean("isLeftHandMode", isLeftHandMode.value).putBoolean("keepScreenOn", keepScreenOn.value).apply() }

    // ==========================================
    // 🎮 分支路由引擎
    // ==========================================
    fun nextDialog() {
        // Checks in this order: a choice node stops, a found jump target is taken, then the next
        // line in the same branch. A branch end turns off auto-read and skip. History grows on
        // every move except at a choice or the end.
        val currentNode = currentScript[currentIndex.value]

        if (currentNode.isChoiceNode) { isAutoReading.value = false; isSkipping.value = false; return }

        if (currentNode.jumpToLineId != null) {
            val targetIndex = currentScript.indexOfFirst { it.id == currentNode.jumpToLineId }
            if (targetIndex != -1) { historyStack.add(currentIndex.value); currentIndex.value = targetIndex; saveTransientState(); return }
        }

        // 🌟 按照分支逻辑去找下一句，而不是按照物理排序
        val nextIndex = currentScript.indices.firstOrNull {
            it > currentIndex.value && currentScript[it].branchId == currentNode.branchId
        } ?: -1

        if (nextIndex != -1) {
            historyStack.add(currentIndex.value)
            currentIndex.value = nextIndex

            // An automatic save happens only on branch steps that land on a non-zero multiple of
            // 10, such as 20. Jumps return before this point and never trigger it.
            if (currentIndex.value % 10 == 0 && currentIndex.value > 0) {
                autoSave()
            }
        } else {
            isAutoReading.value = false
            isSkipping.value = false
        }
        saveTransientState()
    }

    fun makeChoice(targetLineId: String) {
        // An id that matches no line is ignored, with no index change and no history entry.
        val targetIndex = currentScript.indexOfFirst { it.id == targetLineId }
        if (targetIndex != -1) { historyStack.add(currentIndex.value); currentIndex.value = targetIndex; isAutoReading.value = false; isSkipping.value = false
            saveTransientState()}
    }

    /**
     * With empty history nothing moves and nothing is persisted, but auto-read and skip are still
     * turned off.
     */
    fun previousDialog() { if (historyStack.isNotEmpty()) { currentIndex.value = historyStack.removeAt(historyStack.size - 1)
        saveTransientState()}; isAutoReading.value = false; isSkipping.value = false }
    // 游戏内菜单：关闭时一并退出子菜单
    fun toggleMenu() { isMenuOpen.value = !isMenuOpen.value; if (!isMenuOpen.value) currentSubMenu.value = "none" }
    fun toggleUi() { isUiVisible.value = !isUiVisible.value }
    fun openSaves() { currentSubMenu.value = "save" }
    fun loadGame() = openSaves()
    fun openHistory() { currentSubMenu.value = "history" }
    fun closeSubMenu() { currentSubMenu.value = "none" }
    /**
     * index is used without a bounds check; the chapter entries built in loadStory hold positions
     * in finalScript, which is the same list as currentScript.
     */
    fun jumpToChapter(index: Int) {
        historyStack.add(currentIndex.value)
        currentIndex.value = index
        currentSubMenu.value = "none"
        isMenuOpen.value = false
        isAutoReading.value = false
        isSkipping.value = false
        saveTransientState()
    }
    /**
     * Each call appends a new slot with a fresh id; unlike autoSave, earlier manual saves are
     * never replaced.
     */
    fun createSave() { val currentNode = currentScript[currentIndex.value]; val snippet = if (currentNode.text.length > 12) currentNode.text.take(12) + "..." else currentNode.text
        val currentTime = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date());
        val readCount = currentScript.count { readLineIds.contains(it.id) }
        val progress = readCount.toFloat() / currentScript.size
        val historyStr = historyStack.joinToString(",")
        val displayName = parseCharacterNameAndColor(currentNode.characterName).first

        saveSlots.add(SaveSlot(nextSaveId++, currentStoryId, currentIndex.value, displayName, snippet, currentTime, progress, historyStr));

        saveSavesToDisk() }

    // 读取存档
    fun loadSave(slot: SaveSlot) {
        // loadStory may apply the story's automatic save here, but the slot's index and history
        // overwrite that right after.
        loadStory(slot.storyId, isRestoring = false, forceRestart = false)
        currentIndex.value = slot.dialogIndex

        // 清空后恢复存档中的历史
        historyStack.clear()
        if (slot.history.isNotBlank()) historyStack.addAll(slot.history.split(",").map { it.toInt() })

        currentSubMenu.value = "none"
        isMenuOpen.value = false
        isAutoReading.value = false
        isSkipping.value = false
        saveTransientState()
    }
    fun deleteSave(saveSlot: SaveSlot) { saveSlots.remove(saveSlot); saveSavesToDisk() }
    /**
     * Rewrites the whole slot list as one JSON array under "saves_json" on every change.
     */
    private fun saveSavesToDisk() {
        val jsonArray = JSONArray()
        for (slot in saveSlots) {
            val obj = JSONObject()
            obj.put("id", slot.id).put("storyId", slot.storyId).put("dialogIndex", slot.dialogIndex).put("characterName", slot.characterName).put("snippet", slot.snippet).put("time", slot.time).put("progress", slot.progress).put("history", slot.history)
            jsonArray.put(obj)
        }
        prefs.edit().putString("saves_json", jsonArray.toString()).apply()
    }

    private fun loadSavesFromDisk() {
        // With nothing stored, the default empty array yields no slots.
        val jsonString = prefs.getString("saves_json", JSONArray().toString())
        val jsonArray = JSONArray(jsonString)
        val tempSlots = mutableListOf<SaveSlot>()
        var maxId = -1
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val id = obj.getInt("id")
            if (id > maxId) maxId = id
            val progress = if (obj.has("progress")) obj.getDouble("progress").toFloat() else 0f
            // storyId defaults to "demo_01", progress to 0 and history to an empty string when
            // missing. The other fields are required, and getInt or getString throws if one is
            // absent.
            tempSlots.add(SaveSlot(id, if (obj.has("storyId")) obj.getString("storyId") else "demo_01", obj.getInt("dialogIndex"), obj.getString("characterName"), obj.getString("snippet"), obj.getString("time"), progress, obj.optString("history", "")))
        }
        saveSlots.clear(); saveSlots.addAll(tempSlots); nextSaveId = maxId + 1
    }

    /**
     * Gives the delay in ms as (length × 150 + 1000) / speed. For example, 20 characters at speed
     * 1.0 give 4000 ms, and at 2.0 give 2000 ms.
     */
    fun calculateAutoReadDelay(text: String): Long { return (( (text.length * 150L) + 1000L) / autoReadSpeed.value).toLong() }

    /**
     * Slots and imported stories load before the script so that their lists are ready, and the
     * read history is restored before any line can be marked.
     */
    init {
        loadSavesFromDisk()
        loadImportedStories()
        skipSpeed.value = prefs.getInt("skipSpeed", 20)
        autoReadSpeed.value = prefs.getFloat("autoReadSpeed", 1.0f)
        isDarkMode.value = prefs.getBoolean("isDarkMode", true)
        fontSizeMultiplier.value = prefs.getFloat("fontSizeMultiplier", 1.0f)
        isLeftHandMode.value = prefs.getBoolean("isLeftHandMode", false)
        keepScreenOn.value = prefs.getBoolean("keepScreenOn", false)

        // 🌟 冷启动时，恢复已读台词缓存
        val readHistory = prefs.getStringSet("read_lines_history", emptySet()) ?: emptySet()
        // The stored set is copied into readLineIds, which the code then changes and writes back
        // in full.
        readLineIds.addAll(readHistory)

        // 🌟 恢复异常退出时未存下的“当前进度”
        val transientStoryId = prefs.getString("transient_story_id", "demo_01")!!
        val transientIndex = prefs.getInt("transient_index", 0)
        val transientHistory = prefs.getString("transient_history", "")!!

        // isRestoring skips the automatic-save lookup and history reset, so the stored transient
        // index and history are applied directly below; an index past the end of the script (its
        // story deleted since) restarts from 0, as loadStory does for the automatic save, and
        // without history.
        loadStory(transientStoryId, isRestoring = true, forceRestart = false)
        currentIndex.value = if (transientIndex < currentScript.size) transientIndex else 0
        if (transientHistory.isNotBlank() && transientIndex < currentScript.size) {
            historyStack.addAll(transientHistory.split(",").map { it.toInt() })
        }
    }
}
