/*
 * Holds the call-log screen's state as Compose state and loads entries and the enabled flag from a
 * CallLogStore on the IO dispatcher. Every change goes through change, which sets busy, runs the
 * store action, clears busy and then reloads. The store is closed when the view model is cleared.
 */
package io.github.obnoza

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallLogsViewModel(application: Application) : AndroidViewModel(application) {
    private val store = CallLogStore(application)
    var state by mutableStateOf(CallLogsState())
        private set

    suspend fun refresh() {
        // Skips while a change is running; change clears busy before its own refresh, so that
        // final reload still happens.
        if (state.busy) return
        try {
            val (entries, enabled) = withContext(Dispatchers.IO) { store.read() to store.isEnabled() }
            state = state.copy(entries = entries, enabled = enabled, loading = false)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            state = state.copy(loading = false, message = "读取日志失败，请重试；模型请求不受影响。")
        }
    }

    fun refreshNow() {
        viewModelScope.launch { refresh() }
    }

    fun message(value: String) { state = state.copy(message = value) }
    /**
     * A false result from setEnabled becomes an exception, so change shows its failure message.
     */
    fun toggle(enabled: Boolean) = change { if (!store.setEnabled(enabled)) throw IOException() }
    fun clear() = change { store.clear() }

    private fun change(action: () -> Unit) {
        if (state.busy) return
        // While busy is set, a second toggle or clear is ignored until this one finishes.
        state = state.copy(busy = true, message = "")
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { action() }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                state = state.copy(message = "操作未完成，请重试。")
            }
            state = state.copy(busy = false)
            refresh()
        }
    }

    override fun onCleared() = store.close()
}
