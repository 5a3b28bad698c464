/*
 * Holds everything a settings screen shows as one immutable snapshot: the saved endpoint and
 * model, flags about the stored key, the form being edited, and the progress and results of
 * connection tests and model fetching.
 */
package io.github.obnoza

/**
 * Being a data class, a change is made by copy() with new field values. The defaults describe a
 * screen that is still loading, with an empty form aimed at the OpenAI v1 endpoint and a status of
 * "waiting".
 */
data class SettingsUiState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val configured: Boolean = false,
    val enabled: Boolean = false,
    val hasKey: Boolean = false,
    val keyReadable: Boolean = true,
    val savedUrl: String = "",
    val savedModel: String = "",
    val savedAt: Long = 0,
    val editing: Boolean = false,
    val url: String = "https://api.openai.com/v1",
    val model: String = "",
    val key: String = "",
    val message: String = "",
    val messageIsError: Boolean = false,
    val testing: Boolean = false,
    val testResult: String = "",
    val testFailed: Boolean = false,
    val fetchingModels: Boolean = false,
    val availableModels: List<String> = emptyList(),
    val modelQuery: String = "",
    val modelMessage: String = "",
    val modelMessageIsError: Boolean = false,
    val showModelPicker: Boolean = false,
    val status: String = "waiting",
    val statusTime: Long = 0
)
