/*
 * Renders one call-log entry as a card in a lazy list, looking the entry up by index in the list
 * the renderer was built with. A header row shows the source and stage on the left and a state
 * label on the right, coloured for failure, success or neither. Below come the model and host when
 * present, a line with the HTTP status and elapsed time, any error diagnostic, and the start time.
 * Empty strings and out-of-range numbers are skipped rather than shown.
 */
package io.github.obnoza

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.Colors

internal class CallLogItemContent(
    private val items: List<CallLogStore.Entry>,
    private val colors: Colors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val entry = items[index]
        with(scope) {
            Card(
                modifier = Modifier.fillMaxWidth().testTag("call_log_${entry.id}"),
                insideMargin = PaddingValues(18.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${entry.sourceLabel()} · ${entry.stageLabel()}",
                        modifier = Modifier.weight(1f),
                        color = colors.onSurfaceVariantSummary,
                        fontSize = 12.sp,
                    )
                    Text(
                        entry.stateLabel(), color = when {
                            // Failure is checked first, so an entry flagged as both failure and
                            // success shows the error colour.
                            entry.isFailure -> colors.error
                            // The success green uses a different shade in the system dark theme.
                            entry.isSuccess -> Color(if (isSystemInDarkTheme()) 0xFF76D9B4 else 0xFF258260)
                            else -> colors.onSurfaceVariantSummary
                        }, fontSize = 12.sp, fontWeight = FontWeight.Medium
                    )
                }
                Spacer(Modifier.height(9.dp))
                if (entry.model.isNotEmpty()) {
                    Text(entry.model, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                }
                if (entry.host.isNotEmpty()) {
                    Text(
                        entry.host, color = colors.onSurfaceVariantSummary, fontSize = 12.sp
                    )
                }
                Spacer(Modifier.height(9.dp))
                // Only positive status codes and non-negative elapsed times appear; for example,
                // status 0 with 350 ms gives "350 ms", and when both are missing the string is
                // empty and no line is drawn.
                val details = listOfNotNull(
                    if (entry.httpStatus > 0) "HTTP ${entry.httpStatus}" else null,
                    if (entry.elapsedMs >= 0) "${entry.elapsedMs} ms" else null,
                ).joinToString(" · ")
                if (details.isNotEmpty()) {
                    Text(details, fontSize = 13.sp)
                }
                // An empty description hides the error line.
                val diagnostic = CallLogPrivacy.describeError(entry.error)
                if (diagnostic.isNotEmpty()) {
                    Text(diagnostic, color = colors.error, fontSize = 13.sp)
                }
                // startedAt is read as epoch milliseconds and formatted with a short date and a
                // medium time in the default locale.
                Text(
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
                        .format(Date(entry.startedAt)),
                    color = colors.onSurfaceVariantSummary,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
