/*
 * Shows a dialog for picking a model name from state.availableModels, filtered live by a search
 * query. The composable keeps no state of its own. Query edits go out through onSearch, a tapped
 * row through onSelect, and dismissal through onClose. It then redraws from whatever
 * SettingsUiState the caller passes back, and state.showModelPicker decides whether it is shown.
 */
package io.github.obnoza

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun ModelPicker(state: SettingsUiState, onSearch: (String) -> Unit, onSelect: (String) -> Unit, onClose: () -> Unit) {
    val colorScheme = MiuixTheme.colorScheme
    // Recomputed only when the model list or query changes. The query is trimmed and matched as a
    // case-insensitive substring, so a blank or whitespace-only query keeps every model, and "gpt"
    // matches "GPT-4o".
    val list = remember(state.availableModels, state.modelQuery) {
        state.availableModels.filter { it.contains(state.modelQuery.trim(), ignoreCase = true) }
    }
    // The summary counts all available models, not just the ones that pass the filter.
    OverlayDialog(
        title = "选择模型",
        summary = "共 ${state.availableModels.size} 个 · 选择后保存渠道生效",
        show = state.showModelPicker,
        onDismissRequest = onClose,
    ) {
        Column(Modifier.fillMaxWidth().heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            TextField(
                value = state.modelQuery,
                onValueChange = onSearch,
                modifier = Modifier.fillMaxWidth().testTag("model_search"),
                label = "搜索模型",
                singleLine = true,
            )
            // This branch covers both an empty model list and a query that matches nothing.
            if (list.isEmpty()) {
                Text("没有匹配的模型，可关闭列表后手动填写。", fontSize = 13.sp)
            } else {
                // weight(1f, false) lets the list shrink inside the 480dp column so the search
                // field and close button stay on screen, while heightIn caps the list at 320dp.
                LazyColumn(modifier = Modifier.weight(1f, false).fillMaxWidth().heightIn(max = 320.dp).testTag("model_choices"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each name is its own item key, so names in availableModels must be unique.
                    items(list, key = { it }) { s ->
                        val selected = state.model == s
                        // A row counts as selected only when its name equals state.model exactly,
                        // case included. Tapping just calls onSelect, and the tint and check mark
                        // move once the caller updates state.model.
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (selected) colorScheme.tertiaryContainer else colorScheme.surfaceContainer).selectable(selected = selected, onClick = { onSelect(s) }, role = Role.RadioButton).padding(horizontal = 14.dp, vertical = 13.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Text(s, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 2)
                            if (selected) Text("✓", modifier = Modifier.padding(start = 10.dp), color = colorScheme.primary, fontSize = 17.sp)
                        }
                    }
                }
            }
            // Calls the same onClose as dismissing the dialog.
            TextButton(
                text = "关闭",
                onClick = onClose,
                modifier = Modifier.fillMaxWidth().testTag("close_model_picker"),
            )
        }
    }
}
