/*
 * Immutable snapshot of the call-log screen, starting as loading with logging enabled.
 */
package io.github.obnoza

data class CallLogsState(
    val entries: List<CallLogStore.Entry> = emptyList(),
    val enabled: Boolean = true,
    val loading: Boolean = true,
    val busy: Boolean = false,
    val message: String = "",
)
