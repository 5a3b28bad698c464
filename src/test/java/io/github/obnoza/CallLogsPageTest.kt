/*
 * Drives the call-log page through its UI while a CallLogReporter writes rows through the
 * provider. The page is opened through the nav_logs tag. The tests then check the summary counts,
 * the per-row labels, the success and failure filters, the clipboard copy, the logging switch and
 * the confirmed clear. The reporter writes on its own thread, so recordThree polls the store with
 * Host.rows before the page is checked.
 */
package io.github.obnoza

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.obnoza.core.OpenAiException
import java.io.InterruptedIOException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 10: the call-log page, fed by CallLogReporter through the provider. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CallLogsPageTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * The key passed here is the one the copy test later checks is absent from the clipboard text.
     */
    private val reporter = CallLogReporter(Host.app, "https://api.example/v1", "gpt-4o", "sk-secret")

    private fun openLogs() {
        Host.launch()
        rule.waitForTag("nav_logs")
        rule.onNodeWithTag("nav_logs").performClick()
        rule.waitForTag("call_logging_enabled")
    }

    private fun recordThree() {
        reporter.begin().response(200)
        reporter.begin().failure(OpenAiException(500, "boom", null, null), false)
        reporter.begin().failure(InterruptedIOException(), true)
        // Records a 200 response, a failure carrying HTTP 500, and an interrupted call flagged as
        // cancelled. It waits until none of the three rows is still "started", and the size check
        // confirms that all three exist.
        assertEquals(3, Host.rows { rows -> rows.count { it.state != "started" } == 3 }.size)
    }

    private fun shown(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().size

    @Test
    fun recordedCallsAppearOnTheNextRefreshAndFilterAndCopy() {
        openLogs()
        rule.waitForText("暂无调用记录")
        recordThree()
        // Advancing the main looper 2 s lets the page refresh on its own, without the refresh
        // button, which is what the test name means by the next refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.waitForText("最近 3 条 · 最多保留 200 条")
        rule.onNodeWithText("成功 1 条 · 失败 1 条").assertExists()
        assertEquals(3, shown("Aicy · API 请求"))
        assertEquals(3, shown("api.example"))
        // Each state label and each failure description must appear exactly once, one for each
        // recorded row.
        listOf("已收到响应", "调用失败", "已取消", "服务商返回错误状态", "请求已取消").forEach { assertEquals(it, 1, shown(it)) }
        assertEquals(listOf(1, 1), listOf(shown("HTTP 200 · ", true), shown("HTTP 500 · ", true)))

        // The success filter leaves only the response row and the failure filter only the 500 row;
        // the cancelled row counts as neither.
        rule.onNodeWithTag("successful_call_logs").performClick()
        assertEquals(listOf(1, 0, 0), listOf(shown("已收到响应"), shown("调用失败"), shown("已取消")))
        rule.onNodeWithTag("failed_call_logs").performClick()
        assertEquals(listOf(0, 1, 0), listOf(shown("已收到响应"), shown("调用失败"), shown("已取消")))

        // Copying follows the failure filter still selected, so the clipboard must equal
        // formatCallLogs of the failed rows only. A single record marker means one entry, and the
        // reporter's key must not appear.
        rule.onNodeWithTag("copy_call_logs").performClick()
        rule.waitForText("已复制请求概况，不含密钥和对话正文。")
        val copied = Host.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        val failed = CallLogStore(Host.app).read().filter { it.isFailure }
        assertEquals(formatCallLogs(failed), copied)
        assertTrue(copied.startsWith("Aicy OpenAI Bridge 0.5.4 · 调用日志（仅元数据）\n"))
        assertEquals(1, copied.split("记录：").size - 1)
        assertFalse(copied.contains("sk-secret"))
    }

    @Test
    fun loggingSwitchAndConfirmedClear() {
        openLogs()
        recordThree()
        rule.onNodeWithTag("refresh_call_logs").performClick()
        rule.waitForText("最近 3 条", substring = true)
        // The switch starts on. The wait is needed because the switch state only flips once the
        // page reflects the stored setting.
        rule.onNodeWithTag("call_logging_enabled").assertIsOn().performClick()
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithTag("call_logging_enabled").assertIsOff() }.isSuccess }
        assertFalse(CallLogStore(Host.app).isEnabled)
        // With logging off, a new response must not add a row. The sleep gives the reporter's
        // thread time to write, since there is no new row to poll for.
        reporter.begin().response(200)
        Thread.sleep(500)
        assertEquals(3, CallLogStore(Host.app).read().size)
        rule.onNodeWithTag("call_logging_enabled").performClick()
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithTag("call_logging_enabled").assertIsOn() }.isSuccess }
        assertTrue(CallLogStore(Host.app).isEnabled)

        rule.onNodeWithTag("clear_call_logs").performClick()
        // The first click only asks for confirmation; the three rows stay until confirm is
        // pressed.
        rule.waitForText("清空全部调用日志？API 配置会保留。")
        assertEquals(3, CallLogStore(Host.app).read().size)
        rule.onNodeWithTag("confirm_clear_call_logs").performClick()
        rule.waitForText("暂无调用记录")
        assertTrue(CallLogStore(Host.app).read().isEmpty())
        // After the clear, each filter shows its own empty-list text.
        rule.onNodeWithTag("successful_call_logs").performClick()
        rule.waitForText("暂无成功记录")
        rule.onNodeWithTag("failed_call_logs").performClick()
        rule.waitForText("暂无失败记录")
    }
}
