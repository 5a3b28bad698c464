/*
 * Holds a shared composable lambda for the call-log list, so the same instance is reused instead
 * of being created on each recomposition.
 */
package io.github.obnoza

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.basic.Text

internal object CallLogsPlaceholders {
    // List item shown while the call logs are being read.
    internal val loadingLogs: @Composable LazyItemScope.() -> Unit = {
        Text("正在读取日志…")
    }
}
