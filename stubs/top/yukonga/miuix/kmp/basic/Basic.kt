/*
 * Stand-in for the Miuix basic components (top.yukonga.miuix.kmp.basic), which no registry here
 * serves: only the components and parameters the app calls, each handed on to its material3
 * counterpart and coloured from MiuixTheme.colorScheme.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme
import androidx.compose.material3.ButtonDefaults as MaterialButtonDefaults
import androidx.compose.material3.Card as MaterialCard
import androidx.compose.material3.CircularProgressIndicator as MaterialProgress
import androidx.compose.material3.Icon as MaterialIcon
import androidx.compose.material3.Scaffold as MaterialScaffold
import androidx.compose.material3.Switch as MaterialSwitch
import androidx.compose.material3.Text as MaterialText
import androidx.compose.material3.TextButton as MaterialTextButton
import androidx.compose.material3.TextField as MaterialTextField

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    MaterialText(
        text, modifier,
        color = if (color == Color.Unspecified) MiuixTheme.colorScheme.onSurface else color,
        fontSize = fontSize, fontWeight = fontWeight, lineHeight = lineHeight,
        overflow = overflow, maxLines = maxLines,
    )
}

/** The two colour pairs of a text button: its container and its label. */
@Immutable
class TextButtonColors(val color: Color, val textColor: Color)

object ButtonDefaults {
    @Composable
    fun textButtonColors(): TextButtonColors =
        TextButtonColors(MiuixTheme.colorScheme.secondaryContainer, MiuixTheme.colorScheme.onSurface)

    @Composable
    fun textButtonColorsPrimary(): TextButtonColors =
        TextButtonColors(MiuixTheme.colorScheme.primary, MiuixTheme.colorScheme.onPrimary)
}

@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: TextButtonColors = ButtonDefaults.textButtonColors(),
) {
    // This stub derives the disabled container and label colours from the enabled pair at fixed
    // alphas of 0.5 and 0.4. Miuix's TextButtonColors instead carries its own disabled colour and
    // disabled text colour.
    MaterialTextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = MaterialButtonDefaults.textButtonColors(
            containerColor = colors.color,
            contentColor = colors.textColor,
            disabledContainerColor = colors.color.copy(alpha = 0.5f),
            disabledContentColor = colors.textColor.copy(alpha = 0.4f),
        ),
    ) {
        MaterialText(text)
    }
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    insideMargin: PaddingValues = PaddingValues(0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    MaterialCard(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MiuixTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(insideMargin), content = content)
    }
}

@Composable
fun Switch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    MaterialSwitch(checked = checked, onCheckedChange = onCheckedChange, modifier = modifier, enabled = enabled)
}

@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    singleLine: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    MaterialTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = if (label.isEmpty()) null else ({ MaterialText(label) }),
        singleLine = singleLine,
        visualTransformation = visualTransformation,
    )
}

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = MiuixTheme.colorScheme.onSurface,
) {
    MaterialIcon(imageVector, contentDescription, modifier, tint)
}

@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier) {
    MaterialProgress(modifier = modifier, color = MiuixTheme.colorScheme.primary)
}

@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    containerColor: Color = MiuixTheme.colorScheme.surface,
    contentWindowInsets: WindowInsets = WindowInsets(0, 0, 0, 0),
    content: @Composable (PaddingValues) -> Unit,
) {
    MaterialScaffold(
        modifier = modifier,
        containerColor = containerColor,
        contentWindowInsets = contentWindowInsets,
        content = content,
    )
}
