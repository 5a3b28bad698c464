/*
 * Holds a shared composable lambda for the settings screen's channel card, so the same instance is
 * reused across recompositions.
 */
package io.github.obnoza

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.basic.Text

internal object SettingsPlaceholders {
    // Card content shown while the saved channels are being read.
    internal val loadingChannels: @Composable ColumnScope.() -> Unit = {
        Text("正在读取已保存的渠道…")
    }
}
