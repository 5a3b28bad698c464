/*
 * Keeps an OpenAI-compatible channel profile (base URL, model, API key, enabled flag) in one
 * Compose state object and moves it to and from ConfigStore on the IO dispatcher. Editing actions
 * change only the draft fields. save, toggle, fetchModels and testConnection take a snapshot of
 * the state, run blocking store or network work off the main thread, and write the outcome back as
 * user-facing messages. The busy, loading, testing and fetchingModels flags keep those long
 * actions from overlapping. In-flight model-list and test calls are held in fields so that edits,
 * cancel actions and onCleared can abort them.
 */
package io.github.obnoza

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.obnoza.core.OpenAiClient
import io.github.obnoza.core.OpenAiException
import io.github.obnoza.core.OpenAiModelsClient
import io.github.obnoza.core.ProtocolException
import java.io.InterruptedIOException
import java.net.URI
import java.security.GeneralSecurityException
import javax.net.ssl.SSLException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each change replaces the whole object through copy, so Compose sees every update. Only this
     * class can assign it.
     */
    var state by mutableStateOf(SettingsUiState())
        private set

    private val store = ConfigStore(application)
    /**
     * Volatile because testConnection writes it on an IO thread while cancelTest reads it from the
     * caller's thread.
     */
    @Volatile private var activeCall: OpenAiClient.Call? = null
    /**
     * modelsJob is the coroutine and modelsCall is its blocking network call. invalidateModels
     * cancels both, because cancelling the job alone does not interrupt blocking IO already
     * running.
     */
    private var modelsJob: Job? = null
    private var modelsCall: OpenAiModelsClient.Call? = null

    init {
        loadProfile()
    }

    /**
     * Clears any model list, reads the store on IO, and resets the draft fields to the saved
     * values with an empty key. editing starts true when nothing is saved, so a first run opens
     * straight into the form. An unreadable key keeps the profile but shows an error message.
     */
    fun loadProfile() {
        invalidateModels()
        viewModelScope.launch {
            val settings = withContext(Dispatchers.IO) { store.read() }
            state = state.copy(
                loading = false,
                configured = settings.hasSavedConfig,
                enabled = settings.enabled,
                hasKey = settings.hasApiKey,
                keyReadable = settings.keyReadable,
                savedUrl = settings.baseUrl,
                savedModel = settings.model,
                savedAt = settings.savedAt,
                editing = !settings.hasSavedConfig,
                url = settings.baseUrl,
                model = settings.model,
                key = "",
                message = if (settings.keyReadable) "" else "渠道已保留，但系统暂时无法读取密钥。请解锁手机后重试，或替换密钥。",
                messageIsError = !settings.keyReadable,
                status = store.statusCode(),
                statusTime = store.statusTime()
            )
        }
    }

    /**
     * The draft starts from the saved URL and model with an empty key. An empty key at save time
     * means the stored key is kept.
     */
    fun edit() {
        invalidateModels()
        state = state.copy(
            editing = true,
            message = "",
            testResult = "",
            url = state.savedUrl,
            model = state.savedModel,
            key = ""
        )
    }

    fun cancelEdit() {
        invalidateModels()
        state = state.copy(editing = false, message = "", testResult = "", key = "")
    }

    /**
     * A fetched model list belongs to the endpoint and key it came from, so changing either
     * discards it. Changing the model leaves the list alone.
     */
    fun changeUrl(value: String) {
        invalidateModels()
        state = state.copy(url = value, message = "", testResult = "")
    }
    fun changeModel(value: String) { state = state.copy(model = value, message = "", testResult = "") }
    fun changeKey(value: String) {
        invalidateModels()
        state = state.copy(key = value, message = "", testResult = "")
    }

    fun save() {
        // The same guard appears in testConnection and fetchModels, so at most one of save, test
        // and fetch runs at a time.
        if (state.busy || state.loading || state.testing || state.fetchingModels) return
        // Snapshot taken before busy is set, so typing during the save cannot change what gets
        // written.
        val draft = state
        state = state.copy(
            busy = true,
            message = ""
        )
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // A first save always enables the channel, and later saves keep the current
                    // flag. The last argument is true only when a key already exists and the key
                    // field was left blank, which asks the store to keep the old key.
                    store.saveProfile(
                        if (draft.configured) draft.enabled else true,
                        draft.url.trim(),
                        draft.key.trim(),
                        draft.model.trim(),
                        draft.hasKey && draft.key.isBlank()
                    )
                    // Reads the profile back so the screen shows what the store actually holds
                    // rather than the draft.
                    store.read()
                }
            }.onSuccess { settings ->
                state = state.copy(
                    busy = false,
                    editing = false,
                    configured = settings.hasSavedConfig,
                    enabled = settings.enabled,
                    hasKey = settings.hasApiKey,
                    keyReadable = settings.keyReadable,
                    savedUrl = settings.baseUrl,
                    savedModel = settings.model,
                    savedAt = settings.savedAt,
                    url = settings.baseUrl,
                    model = settings.model,
                    key = "",
                    message = "渠道已保存。请强行停止并重新打开 Aicy，让配置生效。",
                    messageIsError = false
                )
            }.onFailure { throwable ->
                if (throwable is CancellationException || throwable !is Exception) throw throwable
                // Cancellation and non-Exception throwables are rethrown first. Only ordinary
                // failures become messages, and the saved channel is described as unchanged.
                val message = when (throwable) {
                    is ProtocolException -> "请填写有效的 HTTPS 地址和模型 ID，密钥不能包含换行。"
                    is IllegalArgumentException -> "更换服务商地址时，请明确填写新的 API Key。"
                    is GeneralSecurityException -> "密钥暂时不可读取，原渠道已保留。请重试或填写新的密钥。"
                    else -> "保存未完成，原渠道仍然保留。请重试。"
                }
                state = state.copy(busy = false, message = message, messageIsError = true)
            }
        }
    }

    fun toggle(enabled: Boolean) {
        // Toggling needs a saved profile, and it checks only busy, not testing or fetching.
        if (state.busy || !state.configured) return
        state = state.copy(busy = true, message = "")
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    store.setEnabled(enabled)
                    store.read()
                }
            }.onSuccess { settings ->
                state = state.copy(
                    busy = false,
                    enabled = settings.enabled,
                    message = if (enabled) "已启用。请重新启动 Aicy 生效。" else "已停用，渠道和密钥仍已保存。请重新启动 Aicy 生效。",
                    messageIsError = false
                )
            }.onFailure { throwable ->
                if (throwable is CancellationException || throwable !is Exception) throw throwable
                state = state.copy(
                    busy = false,
                    message = "切换未完成，已保存的渠道未改变。请重试。",
                    messageIsError = true
                )
            }
        }
    }

    /**
     * Status is read synchronously on the caller's thread. A reload is only considered when the
     * form still holds untouched defaults: not configured, the default URL, and blank model and
     * key. That way a profile saved elsewhere can appear without overwriting anything the user
     * typed. wasLoading is taken before the copy, and the reload is skipped while the first load
     * is still running.
     */
    fun refreshStatus() {
        val wasLoading = state.loading
        state = state.copy(status = store.statusCode(), statusTime = store.statusTime())
        if (!wasLoading && !state.configured && state.url == "https://api.openai.com/v1" &&
            state.model.isBlank() && state.key.isBlank()
        ) {
            viewModelScope.launch {
                val settings = withContext(Dispatchers.IO) { store.read() }
                // The same conditions are checked again after the IO read, because the user may
                // have started typing while it ran.
                if (settings.hasSavedConfig && !state.configured &&
                    state.url == "https://api.openai.com/v1" && state.model.isBlank() && state.key.isBlank()
                ) {
                    loadProfile()
                }
            }
        }
    }

    fun showMessage(message: String) {
        state = state.copy(message = message, messageIsError = false)
    }

    fun cancelTest() {
        // Has no effect when no test is running, because testConnection clears activeCall in its
        // finally block.
        activeCall?.cancel()
    }

    private class Credentials(val url: String, val key: String)

    /**
     * Blocking, because it reads the store, so callers run it on IO. While editing it uses the
     * draft URL and key; otherwise it uses the saved URL with an empty key, which falls back to
     * the saved key. An invalid URL throws from chatCompletionsUrl before the store is touched.
     */
    private fun credentials(draft: SettingsUiState): Credentials {
        val requestUrl = if (draft.editing) draft.url.trim() else draft.savedUrl
        // Validates the endpoint address; the built URL itself is not needed here.
        OpenAiClient.chatCompletionsUrl(requestUrl)
        val saved = store.read()
        val requestKey = if (draft.editing) draft.key.trim() else ""
        if (requestKey.isEmpty() && saved.hasApiKey) {
            // A stored but unreadable key is reported as GeneralSecurityException, which callers
            // turn into a "key temporarily unreadable" message.
            if (!saved.keyReadable) throw GeneralSecurityException()
            // Example: a saved URL with no port compares as 443, so a draft URL on port 8443 of
            // the same host fails the check and throws IllegalArgumentException. Callers turn that
            // into a request for a new key.
            val savedTarget = URI(saved.baseUrl)
            val target = URI(requestUrl)
            // The saved key is only reused for the same host and port.
            if (savedTarget.host == null || !savedTarget.host.equals(target.host, ignoreCase = true) ||
                (if (savedTarget.port < 0) 443 else savedTarget.port) != (if (target.port >= 0) target.port else 443)
            ) {
                throw IllegalArgumentException()
            }
        }
        val key = requestKey.ifEmpty { saved.apiKey }
        return Credentials(requestUrl, key)
    }

    /**
     * The network call is cancelled before the job, so a blocking execute is interrupted.
     * Resetting fetchingModels here lets a new fetch start at once, even while the old coroutine
     * is still unwinding.
     */
    private fun invalidateModels() {
        modelsCall?.cancel()
        modelsJob?.cancel()
        modelsCall = null
        modelsJob = null
        state = state.copy(
            fetchingModels = false,
            availableModels = emptyList(),
            modelQuery = "",
            modelMessage = "",
            modelMessageIsError = false,
            showModelPicker = false
        )
    }

    /**
     * The message is set after invalidateModels, because that call clears modelMessage.
     */
    fun cancelModels() {
        invalidateModels()
        state = state.copy(
            modelMessage = "已取消获取模型。"
        )
    }

    fun openModelPicker() {
        // With an empty list the picker stays closed and the model field is edited by hand.
        if (state.availableModels.isNotEmpty()) {
            state = state.copy(showModelPicker = true)
        }
    }

    fun closeModelPicker() {
        state = state.copy(showModelPicker = false)
    }

    fun searchModels(query: String) {
        state = state.copy(modelQuery = query)
    }

    fun chooseModel(id: String) {
        // Ids that are not in the fetched list are ignored. changeModel does not invalidate, so
        // the list survives the choice.
        if (id !in state.availableModels) return
        changeModel(id)
        state = state.copy(
            showModelPicker = false,
            modelMessage = "已选择模型，保存渠道后生效。",
            modelMessageIsError = false
        )
    }

    fun fetchModels() {
        if (state.fetchingModels || state.testing || state.busy || state.loading) return
        val draft = state
        state = state.copy(
            fetchingModels = true,
            modelMessage = "",
            modelMessageIsError = false,
            showModelPicker = false
        )
        // Stored so that invalidateModels can cancel this coroutine.
        modelsJob = viewModelScope.launch {
            var trace: CallLogReporter.Trace? = null
            var call: OpenAiModelsClient.Call? = null
            try {
                val credentials = withContext(Dispatchers.IO) { credentials(draft) }
                val modelsCall = OpenAiModelsClient(credentials.url, credentials.key, 15_000, 30_000).newCall()
                call = modelsCall
                // Published for invalidateModels and onCleared. The local copy lets the finally
                // block tell whether the field still refers to this call.
                this@SettingsViewModel.modelsCall = modelsCall
                // Failure to create the log trace is swallowed, so logging never blocks the fetch.
                // A null trace simply skips reporting.
                trace = runCatching {
                    CallLogReporter(
                        getApplication<Application>(), credentials.url, "", credentials.key
                    ).begin("module", "models")
                }.getOrNull()
                val models = withContext(Dispatchers.IO) { modelsCall.execute() }
                trace?.success(modelsCall.responseCode)
                // The picker opens automatically only when at least one model came back.
                state = state.copy(
                    fetchingModels = false,
                    availableModels = models,
                    modelQuery = "",
                    modelMessage = if (models.isEmpty()) {
                        "服务商未返回可选模型，可继续手动填写模型 ID。"
                    } else {
                        "已获取 ${models.size} 个模型。"
                    },
                    modelMessageIsError = false,
                    showModelPicker = models.isNotEmpty()
                )
            } catch (throwable: CancellationException) {
                // Reported as cancelled and rethrown, leaving state alone, because
                // invalidateModels has already reset it.
                trace?.failure(throwable, true)
                throw throwable
            } catch (throwable: Exception) {
                trace?.failure(throwable, call?.isCancelled == true)
                // A cancelled call ends in its own InterruptedIOException rather than in a
                // CancellationException; invalidateModels has already set the state for it.
                if (call?.isCancelled == true) return@launch
                val message = when (throwable) {
                    is GeneralSecurityException -> "密钥暂时不可读取，请重试或填写新的密钥。"
                    is IllegalArgumentException -> "更换服务商时请填写新的 API Key。"
                    is OpenAiException -> {
                        // 404 and 405 are read as the provider not offering a model-list endpoint,
                        // so the user is pointed to manual entry instead of a generic HTTP error.
                        if (throwable.statusCode == 404 || throwable.statusCode == 405) {
                            "服务商未提供标准模型列表接口，请手动填写模型 ID。"
                        } else {
                            "获取模型失败（HTTP ${throwable.statusCode}），请检查地址、密钥和访问权限。"
                        }
                    }
                    is ProtocolException -> "模型列表地址或返回格式无效，可继续手动填写模型 ID。"
                    is InterruptedIOException -> "获取模型超时，请检查网络后重试。"
                    is SSLException -> "HTTPS 证书校验失败，请检查设备时间与服务商证书。"
                    else -> "无法获取模型，请检查服务商地址与网络，或手动填写模型 ID。"
                }
                state = state.copy(
                    fetchingModels = false,
                    modelMessage = message,
                    modelMessageIsError = true
                )
            } finally {
                // A newer fetch may already have replaced the field after an invalidate. The
                // identity check avoids clearing that newer call.
                if (this@SettingsViewModel.modelsCall === call) this@SettingsViewModel.modelsCall = null
            }
        }
    }

    fun testConnection() {
        // Testing uses the saved URL and model unless the form is in edit mode. The draft snapshot
        // decides which is used.
        if (state.testing || state.busy || state.loading || state.fetchingModels) return
        val draft = state
        state = state.copy(message = "", testing = true, testResult = "")
        viewModelScope.launch {
            // The whole test, including the credentials lookup, runs on IO and yields a pair of
            // message text and error flag.
            val result = withContext(Dispatchers.IO) {
                var trace: CallLogReporter.Trace? = null
                try {
                    val credentials = credentials(draft)
                    val model = if (draft.editing) draft.model.trim() else draft.savedModel
                    val config = OpenAiClient.Config(
                        credentials.url,
                        credentials.key,
                        model,
                        15_000,
                        OpenAiClient.DEFAULT_READ_TIMEOUT_MILLIS
                    )
                    trace = runCatching {
                        CallLogReporter(
                            getApplication<Application>(), credentials.url, model, credentials.key
                        ).begin("test", "test")
                    }.getOrNull()
                    // A minimal one-message chat request asking for a short reply.
                    val request = JSONObject()
                        .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "请只回复 OK。")))
                    val call = OpenAiClient(config).newCall(request)
                    // Published before streaming so that cancelTest can abort it mid-stream.
                    activeCall = call
                    // Streamed chunks are ignored. Only the final choices decide the result: any
                    // non-blank content counts as success.
                    val choices = call.stream { _, _ -> }.choices
                    if (choices.any { it.content.isNotBlank() }) {
                        trace?.success(call.responseCode)
                        "流式连接成功，模型已返回消息。" to false
                    } else {
                        // A stream with no text is logged as a protocol failure and shown as an
                        // error.
                        trace?.failure(ProtocolException("Missing streamed completion text"), false)
                        "已收到流式响应，但模型没有返回文字。" to true
                    }
                } catch (throwable: Exception) {
                    // A cancelled call and a timeout both surface as InterruptedIOException. The
                    // call's cancelled flag separates them, both for the trace and for the
                    // message.
                    trace?.failure(throwable, activeCall?.isCancelled == true)
                    val message = when (throwable) {
                        is GeneralSecurityException -> "密钥暂时不可读取，请重试或填写新的密钥。"
                        is IllegalArgumentException -> "更换服务商时请填写新的 API Key。"
                        is ProtocolException -> "请检查 HTTPS 地址、模型 ID，并确认接口支持 OpenAI 流式对话。"
                        is OpenAiException -> "服务商返回 HTTP ${throwable.statusCode}，请检查密钥、模型和额度。"
                        is InterruptedIOException -> if (activeCall?.isCancelled == true) {
                            "连接测试已取消。"
                        } else {
                            "连接超时，请检查网络与地址。"
                        }
                        is SSLException -> "HTTPS 证书校验失败，请检查设备时间与服务商证书。"
                        else -> "连接失败，请检查服务商地址与网络。"
                    }
                    message to true
                } finally {
                    // Cleared on every path, so a later cancelTest cannot reach a finished call.
                    activeCall = null
                }
            }
            // Written back after withContext returns, on the coroutine's original dispatcher.
            state = state.copy(testing = false, testResult = result.first, testFailed = result.second)
        }
    }

    /**
     * viewModelScope cancels the coroutines itself, but blocking calls already inside IO are
     * cancelled here directly.
     */
    override fun onCleared() {
        activeCall?.cancel()
        modelsCall?.cancel()
    }
}
