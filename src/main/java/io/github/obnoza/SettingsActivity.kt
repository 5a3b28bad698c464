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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import java.text.DateFormat
import java.util.Date
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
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
                    settings = model,
                    logs = callLogsModel,
                    onOpenAicy = remember(this) {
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
                                    getSystemService(ClipboardManager::class.java)!!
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

/**
 * The home page: the channel switch, the saved channel or its form, the connection test, the
 * module status and the way into Aicy, all drawn from settings.state. Every action goes to the
 * view model; the model picker dialog sits beside the list and shows while the state asks for it.
 */
@Composable
fun BridgeHomeScreen(settings: SettingsViewModel, onOpenAicy: () -> Unit, padding: Dp) {
    val state = settings.state
    val colors = MiuixTheme.colorScheme
    val idle = !state.busy && !state.loading && !state.testing && !state.fetchingModels
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("home_list"),
        contentPadding = PaddingValues(start = 20.dp, top = 22.dp, end = 20.dp, bottom = padding),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Column {
                Text("ObnoZa", fontSize = 29.sp, fontWeight = FontWeight.Bold)
                Text("让 Aicy 使用你自己的 OpenAI 兼容渠道", fontSize = 12.sp, color = colors.onSurfaceVariantSummary)
            }
        }
        item {
            Card(Modifier.fillMaxWidth(), insideMargin = PaddingValues(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("启用自定义渠道", fontSize = 17.sp, fontWeight = FontWeight.Medium)
                        Text(if (state.configured) "停用后渠道和密钥仍会保留" else "保存渠道后即可启用", fontSize = 12.sp, color = colors.onSurfaceVariantSummary)
                    }
                    Switch(checked = state.enabled, onCheckedChange = BridgeHomeToggle(settings), modifier = Modifier.testTag("channel_enabled"), enabled = state.configured && !state.busy && !state.loading)
                }
            }
        }
        item {
            if (state.loading) {
                Card(Modifier.fillMaxWidth().testTag("loading_channel"), insideMargin = PaddingValues(18.dp), content = SettingsPlaceholders.loadingChannels)
            } else if (!state.editing) {
                Card(Modifier.fillMaxWidth().testTag("saved_channel"), insideMargin = PaddingValues(18.dp)) {
                    Text("已保存的渠道", fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(8.dp))
                    Text(state.savedUrl, fontSize = 14.sp, modifier = Modifier.testTag("saved_url"))
                    Text(state.savedModel, fontSize = 14.sp, modifier = Modifier.testTag("saved_model"))
                    Text(
                        when {
                            !state.hasKey -> "未保存密钥"
                            !state.keyReadable -> "密钥已保存，但暂时无法读取"
                            else -> "密钥已加密保存"
                        },
                        fontSize = 12.sp,
                        color = if (state.hasKey && !state.keyReadable) colors.error else colors.onSurfaceVariantSummary
                    )
                    if (state.savedAt > 0) {
                        Text("保存于 " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(state.savedAt)), fontSize = 12.sp, color = colors.onSurfaceVariantSummary)
                    }
                    Spacer(Modifier.height(10.dp))
                    TextButton("编辑渠道", onClick = BridgeHomeEdit(settings), enabled = !state.busy, modifier = Modifier.fillMaxWidth().testTag("edit_channel"))
                }
            } else {
                Card(Modifier.fillMaxWidth().testTag("channel_form"), insideMargin = PaddingValues(18.dp)) {
                    Text(if (state.configured) "编辑渠道" else "添加渠道", fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(10.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        TextField(value = state.url, onValueChange = BridgeHomeChangeUrl(settings), modifier = Modifier.fillMaxWidth().testTag("url_field"), label = "HTTPS 地址", singleLine = true)
                        TextField(value = state.key, onValueChange = BridgeHomeChangeKey(settings), modifier = Modifier.fillMaxWidth().testTag("key_field"), label = if (state.hasKey) "API Key（留空则保留已保存的密钥）" else "API Key", singleLine = true, visualTransformation = PasswordVisualTransformation())
                        TextField(value = state.model, onValueChange = BridgeHomeChangeModel(settings), modifier = Modifier.fillMaxWidth().testTag("model_field"), label = "模型 ID", singleLine = true)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (state.fetchingModels) {
                                TextButton("取消获取", onClick = BridgeHomeCancelModels(settings), modifier = Modifier.weight(1f).testTag("cancel_models"))
                            } else {
                                TextButton("获取模型", onClick = settings::fetchModels, enabled = idle, modifier = Modifier.weight(1f).testTag("fetch_models"))
                            }
                            TextButton("从列表选择", onClick = BridgeHomeOpenModelPicker(settings), enabled = state.availableModels.isNotEmpty(), modifier = Modifier.weight(1f).testTag("choose_model"))
                        }
                        if (state.modelMessage.isNotEmpty()) {
                            Text(state.modelMessage, fontSize = 13.sp, color = if (state.modelMessageIsError) colors.error else colors.primary, modifier = Modifier.testTag("models_message"))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton("保存渠道", onClick = settings::save, enabled = idle, colors = ButtonDefaults.textButtonColorsPrimary(), modifier = Modifier.weight(1f).testTag("save_channel"))
                            if (state.configured) {
                                TextButton("取消编辑", onClick = settings::cancelEdit, enabled = !state.busy, modifier = Modifier.weight(1f).testTag("cancel_edit"))
                            }
                        }
                    }
                }
            }
        }
        if (state.message.isNotEmpty()) {
            item { Text(state.message, fontSize = 13.sp, color = if (state.messageIsError) colors.error else colors.primary, modifier = Modifier.testTag("page_message")) }
        }
        item {
            Card(Modifier.fillMaxWidth(), insideMargin = PaddingValues(18.dp)) {
                Text("连接测试", fontSize = 17.sp, fontWeight = FontWeight.Medium)
                Text("向模型发送一条流式对话，并记录到调用日志", fontSize = 12.sp, color = colors.onSurfaceVariantSummary)
                Spacer(Modifier.height(10.dp))
                if (state.testing) {
                    TextButton("取消测试", onClick = BridgeHomeCancelTest(settings), modifier = Modifier.fillMaxWidth().testTag("cancel_test"))
                } else {
                    TextButton("测试连接", onClick = BridgeHomeTestConnection(settings), enabled = idle && (state.configured || state.editing), modifier = Modifier.fillMaxWidth().testTag("test_connection"))
                }
                if (state.testResult.isNotEmpty()) {
                    Text(state.testResult, fontSize = 13.sp, color = if (state.testFailed) colors.error else colors.primary, modifier = Modifier.testTag("test_result"))
                }
            }
        }
        item {
            Card(Modifier.fillMaxWidth(), insideMargin = PaddingValues(18.dp)) {
                Text("模块状态", fontSize = 17.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Text(StatusText.describe(state.status), fontSize = 14.sp, modifier = Modifier.testTag("status_text"))
                if (state.statusTime > 0) {
                    Text(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(state.statusTime)), fontSize = 12.sp, color = colors.onSurfaceVariantSummary, modifier = Modifier.testTag("status_time"))
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton("刷新状态", onClick = BridgeHomeRefreshStatus(settings), modifier = Modifier.weight(1f).testTag("refresh_status"))
                    TextButton("打开 Aicy", onClick = onOpenAicy, modifier = Modifier.weight(1f).testTag("open_aicy"))
                }
            }
        }
    }
    ModelPicker(state, settings::searchModels, settings::chooseModel, settings::closeModelPicker)
}
