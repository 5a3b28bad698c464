/*
 * Stand-in for the Miuix overlay dialog (top.yukonga.miuix.kmp.overlay), which no registry here
 * serves: a Compose dialog with a title and summary above the caller's content, shown while show is
 * true.
 */
package top.yukonga.miuix.kmp.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun OverlayDialog(
    title: String,
    summary: String,
    show: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    if (!show) return
    Dialog(onDismissRequest = onDismissRequest) {
        Column(
            Modifier
                .background(MiuixTheme.colorScheme.surfaceContainer, RoundedCornerShape(24.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, fontSize = 19.sp, fontWeight = FontWeight.Medium)
            Text(summary, fontSize = 13.sp, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
            content()
        }
    }
}
