package com.zensavio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts VN Launcher headless (Robolectric, native graphics) outside the test suite and lets a person or
 * a script drive it; every `shot` writes a PNG of what is on screen (dialogs included).
 *
 *   mvn -q test-compile exec:exec@app -Dapp.script="shot menu; click 系统设置; shot settings"
 *   mvn -q test-compile exec:exec@app            (no script: reads commands from the terminal)
 *
 * Commands: tree | click <text or content description> | shot <name> | back | wait <ms> | toast | quit
 */
fun main() {
    // Runs the session as a JUnit class so that the Compose rule and the Robolectric runner set up
    // MainActivity first.
    val result = JUnitCore.runClasses(AppSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // Exits with 1 on any failure so that a calling script can detect it.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val outDir = File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }

    @Test
    fun run() {
        // An empty script or "-" means interactive mode, with commands read from the terminal.
        val script = System.getProperty("app.script", "").trim()
        val commands: Sequence<String> = if (script.isNotEmpty() && script != "-") {
            // Both ';' and newlines separate commands, so a multi-line property also works.
            script.split(';', '\n').asSequence()
        } else {
            println("app started; commands: tree | click <text> | shot <name> | back | wait <ms> | toast | quit")
            // readLine returns null at end of input, which ends the sequence and so the session.
            generateSequence { print("> "); System.out.flush(); readLine() }
        }
        for (raw in commands) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            // The argument keeps its inner spaces, so "click 开始游戏 / 读档" matches the full button
            // text.
            val arg = line.substringAfter(' ', "").trim()
            try {
                when (cmd) {
                    "tree" -> compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE).let(::println)
                    "click" -> {
                        val byText = compose.onAllNodes(hasText(arg)).fetchSemanticsNodes()
                        // A text match wins over a content description match, and the first
                        // matching node is used when several qualify.
                        val node = if (byText.isNotEmpty()) compose.onAllNodes(hasText(arg))[0] else compose.onAllNodes(hasContentDescription(arg))[0]
                        // settings and the in-game menu scroll: bring the node on screen first where it can be
                        runCatching { node.performScrollTo() }
                        node.performClick()
                        compose.waitForIdle()
                        println("clicked '$arg'")
                    }
                    "shot" -> println("wrote " + shot(arg.ifEmpty { "screen" }))
                    "back" -> { compose.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
                    "wait" -> { compose.mainClock.advanceTimeBy(arg.toLongOrNull() ?: 1000); compose.waitForIdle() }
                    "toast" -> println("latest toast: ${ShadowToast.getTextOfLatestToast()}")
                    "quit", "exit" -> return
                    else -> println("unknown command: $cmd")
                }
            } catch (e: Throwable) {
                // The error is printed and the loop goes on, so one bad command does not end a
                // script.
                println("error: $e")
            }
        }
    }

    /** Activity window plus (dimmed background and) the top dialog window if one is showing. */
    private fun shot(name: String): File {
        compose.waitForIdle()
        val root = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            // 0x99 alpha is about 60% black, dimming the activity behind the dialog.
            canvas.drawColor(0x99000000.toInt())
            val v = dialog.window!!.decorView
            canvas.save()
            // Centres the dialog; for example, a 1080-wide root and an 800-wide dialog put its
            // left edge at x = 140.
            canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        val f = File(outDir, "$name.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }
}
