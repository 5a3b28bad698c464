/*
 * Calls the view model's refresh every two seconds until the calling coroutine scope is cancelled.
 */
package io.github.obnoza

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.refreshCallLogs(model: CallLogsViewModel) {
    while (isActive) {
        model.refresh()
        delay(2_000)
    }
}
