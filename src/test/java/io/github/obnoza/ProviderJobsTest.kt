/*
 * Calls SettingsProvider through the content resolver the way the module does. It checks config
 * hand-out, status reports, call-log start and finish validation, the 200-row cap, the legacy
 * import refusal and the caller-uid check. It also covers CallLogPrivacy's text, host and error
 * mapping, the entries' success and failure labels, and the reporter's single finish per trace.
 * start and finish return the provider's ok flag, so a refused row shows as false instead of an
 * exception.
 */
package io.github.obnoza

import android.os.Binder
import android.os.Bundle
import io.github.obnoza.core.OpenAiException
import io.github.obnoza.core.ProtocolException
import io.github.obnoza.hook.BridgeModule
import java.io.IOException
import java.io.InterruptedIOException
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBinder

/** Jobs 11–15, the module's calls into SettingsProvider, and the call-log rules behind them. */
@RunWith(RobolectricTestRunner::class)
class ProviderJobsTest {
    /**
     * Every start sends a host containing a NUL character and a 300-character model, so each
     * accepted row also exercises cleaning: the NUL is dropped and the model is cut to 128
     * characters.
     */
    private fun start(id: String = UUID.randomUUID().toString(), source: String = "aicy", stage: String = "http",
            at: Long = System.currentTimeMillis()) = Host.call("call_log_start", Bundle().apply {
        putString("id", id); putString("source", source); putString("stage", stage); putLong("started_at", at)
        putString("host", "h\u0000ost.example"); putString("model", "m".repeat(300))
    })!!.getBoolean("ok")

    private fun finish(id: String, state: String = "succeeded", error: String = "", status: Int = 200) =
        Host.call("call_log_finish", Bundle().apply {
            putString("id", id); putString("state", state); putString("error", error)
            putInt("http_status", status); putLong("elapsed_ms", 10)
        })!!.getBoolean("ok")

    @Test
    fun getConfigGivesTheKeyOnlyForAnEnabledProfile() {
        // Before anything is saved the profile reads as not configured.
        assertFalse(Host.call("get_config")!!.getBoolean("configured"))
        Host.store().save(true, "https://api.example/v1", "sk-1", "gpt-4o")
        val on = Host.call("get_config")!!
        assertEquals(listOf<Any?>(true, true, "https://api.example/v1", "sk-1", "gpt-4o"),
            listOf(on.getBoolean("enabled"), on.getBoolean("configured"), on.getString("base_url"), on.getString("api_key"), on.getString("model")))
        Host.store().setEnabled(false)
        val off = Host.call("get_config")!!
        // A disabled profile stays configured but returns an empty api_key, so the key is only
        // handed out while enabled.
        assertEquals(listOf<Any?>(false, true, ""), listOf(off.getBoolean("enabled"), off.getBoolean("configured"), off.getString("api_key")))
    }

    @Test
    fun reportStatusStoresKnownCodesOnly() {
        assertTrue(Host.call("report_status", Bundle().apply { putString("status", "hook_ready") })!!.getBoolean("ok"))
        assertEquals("hook_ready", Host.store().statusCode())
        assertTrue(Host.store().statusTime() > 0)
        // Status codes are matched case-sensitively. A missing status and an unknown method both
        // throw IllegalArgumentException through the call, and refused reports leave the stored
        // code unchanged.
        assertThrows(IllegalArgumentException::class.java) { Host.call("report_status", Bundle().apply { putString("status", "Hook_Ready") }) }
        assertThrows(IllegalArgumentException::class.java) { Host.call("report_status") }
        assertThrows(IllegalArgumentException::class.java) { Host.call("no_such_call") }
        assertEquals("hook_ready", Host.store().statusCode())
    }

    @Test
    fun callLogStartAndFinishFollowTheStoreRules() {
        val id = UUID.randomUUID().toString()
        // Refused starts: an upper-case id, an unknown source, an unknown stage and a start time
        // of 0.
        assertFalse(start(id.uppercase()))
        assertFalse(start(source = "other"))
        assertFalse(start(stage = "other"))
        assertFalse(start(at = 0))
        // A start an hour in the future is accepted but stored no later than now, as the check on
        // startedAt shows.
        assertTrue(start(id, at = System.currentTimeMillis() + 3_600_000))
        // A second start with an id already stored is refused, so the read below finds a single
        // row.
        assertFalse("a repeated start", start(id))
        val row = CallLogStore(Host.app).read().single()
        assertTrue(row.startedAt <= System.currentTimeMillis())
        assertEquals(listOf("host.example", 128), listOf(row.host, row.model.length))
        // Finish refuses an unknown id, the "started" state, an error code outside the known set
        // ("secret") and status 99. It accepts a valid finish only once.
        assertFalse(finish(UUID.randomUUID().toString()))
        assertFalse(finish(id, state = "started"))
        assertFalse(finish(id, error = "secret"))
        assertFalse(finish(id, status = 99))
        assertTrue(finish(id))
        assertFalse("finish only once", finish(id, state = "failed"))
        // Clearing sets a cutoff; a start stamped 1 ms before the clear is refused even though it
        // arrives afterwards.
        val before = System.currentTimeMillis() - 1
        CallLogStore(Host.app).clear()
        assertFalse("started before the clear", start(at = before))
    }

    @Test
    fun atMostTwoHundredNewestRowsAreKept() {
        val now = System.currentTimeMillis()
        // 205 starts with rising times. Reads come newest first, so the first row is at offset 204
        // and the last at offset 5, which means offsets 0 to 4 were dropped.
        repeat(CallLogStore.MAX_ENTRIES + 5) { assertTrue(start(at = now - 10_000 + it)) }
        val rows = CallLogStore(Host.app).read()
        assertEquals(CallLogStore.MAX_ENTRIES, rows.size)
        assertEquals(now - 10_000 + CallLogStore.MAX_ENTRIES + 4, rows.first().startedAt)
        assertEquals(now - 10_000 + 5, rows.last().startedAt)
    }

    @Test
    fun readConfigImportsNothingWithoutATrustedLegacyPackage() {
        // With nothing saved, readConfig reports not configured, not enabled and the default base
        // URL.
        val config = BridgeModule.readConfig(Host.app)
        assertEquals(listOf<Any?>(false, false, "https://api.openai.com/v1"),
            listOf(config.getBoolean("configured"), config.getBoolean("enabled"), config.getString("base_url")))
        assertThrows(SecurityException::class.java) {
            // An import naming this package as the legacy source is refused with
            // SecurityException, and nothing is saved.
            Host.call("import_legacy_config", Bundle().apply { putBoolean("enabled", true); putString("api_key", "k") }, "io.github.obnoza")
        }
        assertFalse(Host.store().read().hasSavedConfig)
    }

    @Test
    fun anotherUidIsRefused() {
        // Pretends the caller has a different uid. reset in finally restores the real uid even
        // when an assertion fails, and the lines after the block confirm that normal calls work
        // again.
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1)
        try {
            assertEquals("Settings access denied", assertThrows(SecurityException::class.java) { Host.call("get_config") }.message)
            assertThrows(SecurityException::class.java) { start() }
        } finally {
            ShadowBinder.reset()
        }
        assertEquals(android.os.Process.myUid(), Binder.getCallingUid())
        assertFalse(Host.call("get_config")!!.getBoolean("configured"))
    }

    @Test
    fun privacyCleansTextHostsAndMapsErrors() {
        // The key becomes [redacted], the zero-width character is dropped, and the line break and
        // following space end up as a single space.
        assertEquals("key [redacted] ab", CallLogPrivacy.text("key sk-1\u200b\n ab", "sk-1", 100))
        // With a limit of 3 the emoji is removed whole rather than split, so "c" still fits.
        assertEquals("abc", CallLogPrivacy.text("ab\uD83D\uDE00c", "", 3))
        // Only the host name is kept: scheme, port, path and query are dropped, and text that is
        // not a URL yields an empty string.
        assertEquals("api.example", CallLogPrivacy.host("https://api.example:8443/v1?k=1", ""))
        assertEquals("", CallLogPrivacy.host("not a url", ""))
        // Nested InvocationTargetExceptions are unwrapped down to their cause. Both
        // ProtocolException types map to protocol. InterruptedIOException maps to timeout before
        // the general IOException rule.
        val codes = mapOf(
            CancellationException() to "cancelled", UnknownHostException() to "dns", SocketTimeoutException() to "timeout",
            SSLHandshakeException("x") to "tls", ConnectException() to "connection", OpenAiException(500, "x", null, null) to "http",
            ProtocolException("x") to "protocol", java.net.ProtocolException() to "protocol", GeneralSecurityException() to "credential",
            SecurityException() to "credential", NoSuchMethodException() to "compatibility", InterruptedIOException() to "timeout",
            IOException() to "io", IllegalStateException() to "internal",
            InvocationTargetException(InvocationTargetException(UnknownHostException())) to "dns")
        codes.forEach { (error, code) -> assertEquals(error.toString(), code, CallLogPrivacy.error(error, false)) }
        // The cancelled flag overrides the error's own type.
        assertEquals("cancelled", CallLogPrivacy.error(IOException(), true))
        // Every mapped code is known and has a non-empty description, while an arbitrary string is
        // not known.
        assertTrue(codes.values.all { CallLogPrivacy.knownError(it) && CallLogPrivacy.describeError(it).isNotEmpty() })
        assertFalse(CallLogPrivacy.knownError("secret"))
    }

    @Test
    fun entriesTellSuccessFailureAndLabels() {
        // Each case maps source, finish state and HTTP status to isSuccess, isFailure, the source
        // label and the state label. A response with status 0 is neither success nor failure, a
        // response with 500 is a failure, and a cancelled call is neither.
        val cases = listOf(
            Triple("test", "succeeded", 200) to listOf(true, false, "连接测试", "测试成功"),
            Triple("aicy", "response", 204) to listOf(true, false, "Aicy", "已收到响应"),
            Triple("aicy", "response", 0) to listOf(false, false, "Aicy", "已收到响应（状态未知）"),
            Triple("aicy", "response", 500) to listOf(false, true, "Aicy", "HTTP 响应异常"),
            Triple("module", "failed", 0) to listOf(false, true, "模块", "调用失败"),
            Triple("aicy", "cancelled", 0) to listOf(false, false, "Aicy", "已取消"))
        val ids = cases.map { (call, _) ->
            UUID.randomUUID().toString().also { id -> start(id, source = call.first); finish(id, call.second, status = call.third) }
        }
        val rows = CallLogStore(Host.app).read().associateBy { it.id }
        cases.forEachIndexed { index, (_, expected) ->
            val row = rows.getValue(ids[index])
            assertEquals(expected, listOf(row.isSuccess, row.isFailure, row.sourceLabel(), row.stateLabel()))
        }
        // A start with no finish keeps the started state, which labels as waiting for a response.
        assertTrue(start(source = "module", stage = "models"))
        val models = CallLogStore(Host.app).read().first { it.stage == "models" }
        assertEquals(listOf("模型列表", "等待响应"), listOf(models.stageLabel(), models.stateLabel()))
    }

    @Test
    fun theReporterSendsOneFinishAfterItsStart() {
        // The model text contains the key, so the stored model comes back redacted.
        val reporter = CallLogReporter(Host.app, "https://api.example/v1", "sk-1 model", "sk-1")
        val trace = reporter.begin()
        // Only the first outcome on a trace is sent, so the later failure is ignored. unavailable
        // adds a separate client_init row from the module source, marked failed with
        // logging_unavailable, which is why the poll waits for two finished rows.
        trace.response(200)
        trace.failure(IOException(), false)
        reporter.unavailable()
        val rows = Host.rows { rows -> rows.count { it.state != "started" } == 2 }
        val http = rows.single { it.stage == "http" }
        assertEquals(listOf("response", 200, "", "[redacted] model"), listOf(http.state, http.httpStatus, http.error, http.model))
        val logging = rows.single { it.stage == "client_init" }
        assertEquals(listOf("module", "failed", "logging_unavailable"), listOf(logging.source, logging.state, logging.error))
    }
}
