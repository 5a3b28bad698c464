/*
 * Hosts the bridge settings screen. It creates the settings and call-log view models through
 * ViewModelProvider, so both outlive configuration changes, and renders BridgeApp in a MiuixTheme
 * that follows the system dark mode. Two actions that need the activity are passed into the UI as
 * callbacks: launching the external assistant app and copying formatted call logs to the
 * clipboard. Each resume refreshes the settings status.
 */
package io.github.obnoza

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

class SettingsActivity : ComponentActivity() {
    private lateinit var model: SettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // isNavigationBarContrastEnforced exists only from API 29, hence the guard. Turning it off
        // stops the system drawing a scrim behind the edge-to-edge navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        @Suppress("DEPRECATION")
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        model = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(application)
        )[SettingsViewModel::class.java]
        val callLogsModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(application)
        )[CallLogsViewModel::class.java]

        setContent {
            MiuixTheme(
                colors = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()
            ) {
                BridgeApp(
                    model = model,
                    callLogsModel = callLogsModel,
                    onOpenOfficialAssistant = remember(this) {
                        {
                            val intent = packageManager
                                .getLaunchIntentForPackage("com.meizu.voiceassistant")
                            // getLaunchIntentForPackage returns null when the package is not
                            // installed or has no launcher entry. The user then gets a message
                            // instead of a failed launch.
                            if (intent == null) {
                                model.showMessage("此设备尚未安装 Aicy 助手。")
                            } else {
                                // FLAG_ACTIVITY_NEW_TASK starts the assistant in its own task
                                // rather than stacking it on this settings task.
                                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }
                    },
                    onCopyLogs = remember(this, callLogsModel) {
                        { logs ->
                            try {
                                val manager =
                                    getSystemService(ClipboardManager::class.java)
                                manager.setPrimaryClip(
                                    ClipData.newPlainText(
                                        "Aicy 调用日志",
                                        formatCallLogs(logs)
                                    )
                                )
                                callLogsModel.message("已复制请求概况，不含密钥和对话正文。")
                            } catch (e: RuntimeException) {
                                callLogsModel.message("复制失败，请重试。")
                            }
                        }
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The status is refreshed on every return to the foreground, so the screen shows changes
        // made while it was in the background.
        if (::model.isInitialized) {
            model.refreshStatus()
        }
    }
}
