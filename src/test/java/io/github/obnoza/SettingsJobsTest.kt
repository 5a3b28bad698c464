/*
 * Drives the settings screen end to end under Robolectric and Compose test rules. Each test
 * launches the activity through Host, finds fields and buttons by test tag, types and clicks, then
 * waits for on-screen text and checks what ConfigStore and the call log hold. A local provider
 * server, created per test instance, answers HTTPS on a free port with key sk-test and three
 * models, and is closed after every test. Tests that need an existing profile call
 * Host.store().save before Host.launch, so the screen reads that profile when it starts.
 */
package io.github.obnoza

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ProviderServer

/** Jobs 2–9 of the settings page, run through SettingsActivity against the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class SettingsJobsTest {
    /**
     * The rule is empty because activities come from Host.launch rather than the rule, which lets
     * a test close and relaunch a scenario partway through.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Port 0 picks a free port, and baseUrl() gives the real address. The three model ids are what
     * the fetch test counts as 3 and then filters with MINI.
     */
    private val server = ProviderServer.start("https://localhost:0/v1", "sk-test", "gpt-4o", "gpt-4o-mini", "o3-mini")

    @After
    fun stop() = server.close()

    /**
     * Waits for the form, then replaces rather than appends each field, so a second fill over
     * earlier input leaves only the new values.
     */
    private fun fill(url: String, key: String, model: String) {
        rule.waitForTag("channel_form")
        rule.onNodeWithTag("url_field").performTextReplacement(url)
        rule.onNodeWithTag("key_field").performTextReplacement(key)
        rule.onNodeWithTag("model_field").performTextReplacement(model)
    }

    /**
     * Polls the call log until some row matches, then returns the first matching row. Rows from
     * earlier steps in the same test stay in the log, so the predicate must tell them apart, for
     * example by state.
     */
    private fun waitForRow(check: (CallLogStore.Entry) -> Boolean) = Host.rows { it.any(check) }.first(check)

    @Test
    fun savesTheChannelWithOnlyAnEncryptedKeyAndRefusesABadUrl() {
        var scenario = Host.launch()
        // An http URL fails validation and nothing is written, so hasSavedConfig stays false.
        fill("http://localhost/v1", "sk-test", "gpt-4o")
        rule.onNodeWithTag("save_channel").performClick()
        rule.waitForText("请填写有效的 HTTPS 地址和模型 ID，密钥不能包含换行。")
        assertFalse(Host.store().read().hasSavedConfig)

        fill(server.baseUrl(), "sk-test", "gpt-4o")
        rule.onNodeWithTag("save_channel").performClick()
        rule.waitForText("渠道已保存。", substring = true)
        // Closing and relaunching shows the saved channel is read back from storage, not kept in
        // screen state.
        scenario.close()
        scenario = Host.launch()
        rule.waitForTag("saved_channel")
        rule.onNodeWithTag("saved_url").assertTextContains(server.baseUrl())
        rule.onNodeWithTag("saved_model").assertTextContains("gpt-4o")
        // Reads the raw preference map. The encrypted value starts with v1: and no stored value
        // contains the plaintext, while the store still decrypts it to sk-test.
        val stored = Host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).all
        assertTrue(stored["encrypted_api_key"].toString().startsWith("v1:"))
        assertFalse(stored.values.any { it.toString().contains("sk-test") })
        assertEquals("sk-test", Host.store().read().apiKey)
        scenario.close()
    }

    @Test
    fun aBlankKeyKeepsTheStoredKeyOnlyOnTheSameOrigin() {
        Host.store().save(true, server.baseUrl(), "sk-test", "gpt-4o")
        Host.launch()
        rule.waitForTag("edit_channel")
        // Editing without touching the key field leaves it blank. On the same origin the stored
        // key is kept and only the model changes.
        rule.onNodeWithTag("edit_channel").performClick()
        rule.onNodeWithTag("model_field").performTextReplacement("o3-mini")
        rule.onNodeWithTag("save_channel").performClick()
        rule.waitForText("渠道已保存。", substring = true)
        assertEquals("sk-test", Host.store().read().apiKey)
        assertEquals("o3-mini", Host.store().read().model)

        rule.onNodeWithTag("edit_channel").performClick()
        // A new host with a blank key is refused, and the stored base URL stays the old one.
        rule.onNodeWithTag("url_field").performTextReplacement("https://other.example/v1")
        rule.onNodeWithTag("save_channel").performClick()
        rule.waitForText("更换服务商地址时，请明确填写新的 API Key。")
        assertEquals(server.baseUrl(), Host.store().read().baseUrl)
    }

    @Test
    fun theSwitchDisablesAndEnablesTheSavedChannel() {
        Host.store().save(true, server.baseUrl(), "sk-test", "gpt-4o")
        Host.launch()
        rule.waitForTag("saved_channel")
        // The switch starts on for an enabled saved profile. Each click flips enabled in the store
        // and shows a restart notice.
        rule.onNodeWithTag("channel_enabled").assertIsOn().performClick()
        rule.waitForText("已停用，渠道和密钥仍已保存。请重新启动 Aicy 生效。")
        assertFalse(Host.store().read().enabled)
        rule.onNodeWithTag("channel_enabled").assertIsOff().performClick()
        rule.waitForText("已启用。请重新启动 Aicy 生效。")
        assertTrue(Host.store().read().enabled)
    }

    @Test
    fun fetchesSearchesAndPicksModels() {
        Host.launch()
        // The model is left empty because fetching needs only the URL and the key.
        fill(server.baseUrl(), "sk-test", "")
        rule.onNodeWithTag("fetch_models").performClick()
        rule.waitForText("已获取 3 个模型。")
        rule.waitForTag("model_search")
        // The search matches case-insensitively. onAllNodesWithText matches whole text by default,
        // so zero nodes reading exactly gpt-4o shows it was filtered out while the two mini ids
        // remain.
        rule.onNodeWithTag("model_search").performTextInput("MINI")
        rule.onNodeWithTag("model_choices", useUnmergedTree = true).assertExists()
        assertEquals(0, rule.onAllNodesWithText("gpt-4o").fetchSemanticsNodes().size)
        rule.onNode(hasText("o3-mini")).performClick()
        rule.onNodeWithTag("model_field").assertTextContains("o3-mini")
        rule.waitForText("已选择模型，保存渠道后生效。")

        // Replacing the /v1 suffix with /none points at a path where the server offers no model
        // list, which gives the manual-entry message.
        rule.onNodeWithTag("url_field").performTextReplacement(server.baseUrl().removeSuffix("/v1") + "/none")
        rule.onNodeWithTag("fetch_models").performClick()
        rule.waitForText("服务商未提供标准模型列表接口，请手动填写模型 ID。")

        // A loopback socket with backlog 1 accepts the connection but never answers, so the fetch
        // stays pending long enough for the cancel button to appear.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            rule.onNodeWithTag("url_field").performTextReplacement("https://localhost:${silent.localPort}/v1")
            rule.onNodeWithTag("fetch_models").performClick()
            rule.waitForTag("cancel_models")
            rule.onNodeWithTag("cancel_models").performClick()
            rule.waitForText("已取消获取模型。")
        }
    }

    @Test
    fun testsTheConnectionAndLogsTheCall() {
        Host.launch()
        fill(server.baseUrl(), "sk-test", "gpt-4o")
        rule.onNodeWithTag("test_connection").performClick()
        rule.waitForText("流式连接成功，模型已返回消息。")
        // A successful connection test logs a row with source test, stage test and HTTP 200.
        val success = waitForRow { it.source == "test" && it.state == "succeeded" }
        assertEquals("test", success.stage)
        assertEquals(200, success.httpStatus)

        // A wrong key makes the server answer 401. The failed row records that status and the
        // error kind http.
        rule.onNodeWithTag("key_field").performTextReplacement("sk-wrong")
        rule.onNodeWithTag("test_connection").performClick()
        rule.waitForText("服务商返回 HTTP 401，请检查密钥、模型和额度。")
        val failed = waitForRow { it.state == "failed" }
        assertEquals(401, failed.httpStatus)
        assertEquals("http", failed.error)
    }

    @Test
    fun aReportedStatusShowsAfterRefresh() {
        Host.launch()
        rule.waitForTag("status_text")
        // Reports a status through the app's provider call. The screen shows it only after
        // refresh, together with a time stamp.
        Host.call("report_status", Bundle().apply { putString("status", "custom_mode_selected") })
        rule.onNodeWithTag("refresh_status").performClick()
        rule.onNodeWithTag("status_text").assertTextContains(StatusText.describe("custom_mode_selected"))
        rule.onNodeWithTag("status_time").assertExists()
    }

    @Test
    fun opensTheAssistantOrSaysItIsMissing() {
        val scenario = Host.launch()
        rule.waitForTag("open_aicy")
        rule.onNodeWithTag("open_aicy").performClick()
        rule.waitForText("此设备尚未安装 Aicy 助手。")

        // Registers a launcher activity with a MAIN/LAUNCHER filter for the target package, so the
        // second click finds it and starts it.
        val launcher = ComponentName("com.meizu.voiceassistant", "com.meizu.voiceassistant.Main")
        shadowOf(Host.app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        rule.onNodeWithTag("open_aicy").performClick()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivity
            assertNotNull(started)
            assertEquals(launcher, started.component)
            // The started intent carries FLAG_ACTIVITY_NEW_TASK.
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun theCapsuleBarSwitchesPagesAndBackReturnsHome() {
        val scenario = Host.launch()
        rule.waitForTag("nav_logs")
        rule.onNodeWithTag("nav_logs").performClick()
        rule.waitForTag("call_logs_list")
        rule.onNodeWithTag("nav_home").performClick()
        rule.waitForTag("home_list")
        rule.onNodeWithTag("nav_logs").performClick()
        rule.waitForTag("call_logs_list")
        // Back from the logs page returns to home instead of closing the activity, and the logs
        // list leaves the tree.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForTag("home_list")
        rule.onNodeWithTag("call_logs_list").assertDoesNotExist()
    }
}
