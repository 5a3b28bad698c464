/*
 * Launches the app from its launcher intent under Robolectric with native graphics and a tall
 * window. It then checks that the first screen shows the channel form, the default base URL and
 * the status line, and saves a PNG of the whole Compose root. The screenshot helper finds the
 * Activity behind the root view, copies that window region with PixelCopy, and writes the bitmap
 * under target/screenshots relative to the working directory.
 */
package io.github.obnoza

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.platform.ViewRootForTest
import java.io.File
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's start: SettingsActivity from the launcher shows the home page; a screenshot is saved. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class AppStartTest {
    /**
     * An empty rule suffices because Host.launch starts the activity through ActivityScenario; the
     * rule is only used to find and wait for nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun firstRunOpensTheFormWithTheDefaultUrlAndTheStatus() {
        Host.launch()
        // Waits up to 10 s for the form tag, so the assertions below do not run against a tree
        // that has not composed yet.
        rule.waitForTag("channel_form")
        rule.onNodeWithTag("url_field").assertTextContains("https://api.openai.com/v1")
        rule.onNodeWithTag("status_text").assertTextContains("等待 Aicy 进程报告；请在 LSPosed 中启用模块并重启 Aicy")
        screenshot("settings-home.png")
    }

    private fun screenshot(name: String) {
        val node = rule.onRoot().fetchSemanticsNode()
        val view = (node.root as ViewRootForTest).view
        // Unwraps ContextWrapper base contexts until one is an Activity, because the view's
        // context may be a wrapper around it.
        val activity = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().first()
        val bounds = node.boundsInWindow
        val rect = Rect(bounds.left.roundToInt(), bounds.top.roundToInt(), bounds.right.roundToInt(), bounds.bottom.roundToInt())
        val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
        var result = -1
        // result starts at -1 so a callback that never fires fails the assertion; the callback is
        // posted to the main looper, which Robolectric only runs on the idle() below.
        PixelCopy.request(activity.window, rect, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, result)
        val out = File("target/screenshots/$name").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
