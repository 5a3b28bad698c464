/*
 * Renders the call-log screen from a CallLogsViewModel and turns entries into plain text for
 * copying. The composable observes the model only while the lifecycle is at least STARTED and
 * reads model.state again on every recomposition. It derives the visible list from two saved
 * booleans that encode a three-way filter: all, success or failure. Refresh, logging toggle and
 * clear are forwarded to the model, and clear needs a second confirming tap held in local state.
 * Copy passes the currently filtered list to onCopy, and formatCallLogs renders such a list as a
 * text report.
 */
package io.github.obnoza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.theme.MiuixTheme
import java.text.DateFormat
import java.util.Date

@Composable
fun CallLogsScreen(
    model: CallLogsViewModel,
    onCopy: (entries: List<CallLogStore.Entry>) -> Unit,
    bottomPadding: Dp = 22.dp
) {
    val owner = LocalLifecycleOwner.current.lifecycle
    // The effect is keyed on both lifecycle and model, so replacing either restarts it.
    // repeatOnLifecycle cancels refreshCallLogs when the screen falls below STARTED and launches
    // it again on return.
    LaunchedEffect(owner, model) {
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) { refreshCallLogs(model) }
    }
    val state = model.state
    val colors = MiuixTheme.colorScheme
    // Both flags survive configuration changes. failedFilter is checked first in the when below,
    // so if both were true the filter would be 2. changeFilter never sets both.
    var failedFilter by rememberSaveable { mutableStateOf(false) }
    var successFilter by rememberSaveable { mutableStateOf(false) }
    // A plain remember, so a pending clear confirmation is dropped when the activity is recreated.
    var confirmClear by remember { mutableStateOf(false) }
    val filter = when {
        failedFilter -> 2
        successFilter -> 1
        else -> 0
    }
    // Sets each flag from the code. For example, changeFilter(0) clears both flags, which yields
    // filter 0, and changeFilter(2) sets only failedFilter.
    fun changeFilter(next: Int) {
        failedFilter = next == 2
        successFilter = next == 1
    }
    // This filtered list drives the copy button, the empty card and the rows. The header counts
    // and the clear button use the unfiltered state.entries instead.
    val entries = when (filter) {
        1 -> state.entries.filter { it.isSuccess }
        2 -> state.entries.filter { it.isFailure }
        else -> state.entries
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("call_logs_list").semantics { testTagsAsResourceId = true },
        contentPadding = PaddingValues(start = 20.dp, top = 22.dp, end = 20.dp, bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("调用日志", fontSize = 29.sp, fontWeight = FontWeight.Bold)
                    // The counts come from the full list, so they stay the same when the filter
                    // changes. The retention limit shown is literal text and is not read from the
                    // store.
                    Text("最近 ${state.entries.size} 条 · 最多保留 200 条", fontSize = 12.sp, color = colors.onSurfaceVariantSummary)
                    Text("成功 ${state.entries.count { it.isSuccess }} 条 · 失败 ${state.entries.count { it.isFailure }} 条", fontSize = 12.sp, color = colors.onSurfaceVariantSummary)
                }
            }
        }
        item {
            Card(Modifier.fillMaxWidth(), insideMargin = PaddingValues(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("记录调用", fontSize = 17.sp, fontWeight = FontWeight.Medium)
                        Text("关闭后保留已有记录", fontSize = 12.sp, color = colors.onSurfaceVariantSummary)
                    }
                    // The switch passes the new checked value straight to toggle. It is
                    // disabled while state.busy is true.
                    Switch(checked = state.enabled, onCheckedChange = model::toggle, modifier = Modifier.testTag("call_logging_enabled"), enabled = !state.busy)
                }
                Spacer(Modifier.height(12.dp))
                Text("仅保存时间、服务商域名、模型、状态与耗时，不记录密钥、对话或工具参数。", fontSize = 12.sp, color = colors.onSurfaceVariantSummary)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TextButton("刷新", onClick = model::refreshNow, enabled = !state.busy, modifier = Modifier.weight(1f).testTag("refresh_call_logs"))
                // Enabled only by the filtered list, not by busy, so it copies exactly the rows on
                // screen. For example, with the failure filter and no failures, copy is disabled.
                TextButton("复制", onClick = { onCopy(entries) }, enabled = entries.isNotEmpty(), modifier = Modifier.weight(1f).testTag("copy_call_logs"))
                TextButton(
                    "清空",
                    onClick = { confirmClear = true },
                    enabled = state.entries.isNotEmpty() && !state.busy,
                    modifier = Modifier.weight(1f).testTag("clear_call_logs")
                )
            }
        }
        // The confirmation card is added as an extra list item only while confirmClear is true.
        if (confirmClear) {
            item {
                Card(Modifier.fillMaxWidth(), insideMargin = PaddingValues(18.dp)) {
                    Text("清空全部调用日志？API 配置会保留。", fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        TextButton("取消", onClick = { confirmClear = false }, modifier = Modifier.weight(1f))
                        // The flag is reset before model.clear() is called, so the card closes
                        // whatever the clear results in.
                        TextButton("确认清空", onClick = { confirmClear = false; model.clear() }, enabled = !state.busy, modifier = Modifier.weight(1f).testTag("confirm_clear_call_logs"))
                    }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each button marks itself selected in semantics and switches to primary colors
                // when it matches the current filter, so tests can query the active filter.
                TextButton("全部", onClick = { changeFilter(0) }, modifier = Modifier.weight(1f).testTag("all_call_logs").semantics { selected = filter == 0 }, colors = if (filter == 0) ButtonDefaults.textButtonColorsPrimary() else ButtonDefaults.textButtonColors())
                TextButton("成功", onClick = { changeFilter(1) }, modifier = Modifier.weight(1f).testTag("successful_call_logs").semantics { selected = filter == 1 }, colors = if (filter == 1) ButtonDefaults.textButtonColorsPrimary() else ButtonDefaults.textButtonColors())
                TextButton("失败", onClick = { changeFilter(2) }, modifier = Modifier.weight(1f).testTag("failed_call_logs").semantics { selected = filter == 2 }, colors = if (filter == 2) ButtonDefaults.textButtonColorsPrimary() else ButtonDefaults.textButtonColors())
            }
        }
        if (state.message.isNotEmpty()) item { Text(state.message, color = colors.primary, fontSize = 13.sp) }
        item { Text("Aicy 流式请求的耗时统计到响应头到达，后续输出和 Agent 任务可能继续运行。连接测试记录完整请求。", fontSize = 12.sp, color = colors.onSurfaceVariantSummary) }
        // The spinner replaces the empty card while loading. The rows below sit outside this
        // branch, so any existing entries still render under the spinner.
        if (state.loading) {
            item { CircularProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        } else if (entries.isEmpty()) {
            item {
                Card(Modifier.fillMaxWidth().testTag("empty_call_logs"), insideMargin = PaddingValues(24.dp)) {
                    Text(
                        when (filter) {
                            1 -> "暂无成功记录"
                            2 -> "暂无失败记录"
                            else -> "暂无调用记录"
                        },
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("使用 Aicy 发起对话，或在模块中测试连接后，可在这里查看请求概况。", fontSize = 13.sp, color = colors.onSurfaceVariantSummary)
                }
            }
        }
        // Keying by id keeps each row's composition tied to its entry as the list changes.
        // LazyColumn rejects duplicate keys, so ids must be unique within the list.
        items(entries.size, key = ItemKeyAt({ it.id }, entries)) { index ->
            CallLogItemContent(entries, colors)(this, index)
        }
    }
}

/**
 * Writes one header line, then one block per entry, each block preceded by a blank line. An empty
 * list yields only the header. Dates use the default locale's date-time format.
 */
fun formatCallLogs(entries: List<CallLogStore.Entry>): String = buildString {
    append("Aicy OpenAI Bridge ${BuildConfig.VERSION_NAME} · 调用日志（仅元数据）\n")
    entries.forEach { entry ->
        append('\n')
        append(DateFormat.getDateTimeInstance().format(Date(entry.startedAt)))
        append(" · ")
        append(entry.sourceLabel())
        append(" · ")
        append(entry.stageLabel())
        append('\n')
        append("模型：")
        append(entry.model)
        append("  域名：")
        append(entry.host)
        append('\n')
        append("状态：")
        append(entry.stateLabel())
        append("  HTTP：")
        // A status of zero or less prints a dash. For example, 0 gives "—" and 200 gives "200".
        append(if (entry.httpStatus > 0) entry.httpStatus else "—")
        append("  耗时：")
        // A negative duration prints a dash but still carries the " ms" suffix. Zero is printed as
        // "0 ms".
        append(if (entry.elapsedMs >= 0) entry.elapsedMs else "—")
        append(" ms")
        append('\n')
        // The error line is written only for a non-empty error. It holds describeError's output,
        // not the stored error string.
        if (entry.error.isNotEmpty()) {
            append(CallLogPrivacy.describeError(entry.error))
            append('\n')
        }
        append("记录：")
        // Each block ends with the entry id, which is the same value used as the row key on
        // screen.
        append(entry.id)
        append('\n')
    }
}
