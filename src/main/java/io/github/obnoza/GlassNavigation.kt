/*
 * Builds a two-tab, capsule-shaped bottom navigation bar whose body shows a blurred, lens-shaped
 * copy of the content behind it. The content area is wrapped with captureGlassBackdrop, which
 * records its drawing into the backdrop's graphics layer and stores its layout coordinates.
 * GlassCapsuleNavigation then draws a glass surface that re-draws the matching part of that layer
 * through a render effect. The backdrop must be captured and positioned before the surface can
 * show it live; until then, or below Android S, the surface falls back to a nearly opaque fill.
 * Tab selection is hoisted: the caller owns selectedPage and receives taps through onSelect.
 */
package io.github.obnoza

import android.os.Build
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Creates the shared backdrop around a remembered graphics layer, keyed on that layer so the same
 * GlassBackdrop survives recomposition and is rebuilt only if the layer instance changes.
 */
@Composable
fun rememberGlassBackdrop(): GlassBackdrop {
    val layer = rememberGraphicsLayer()
    return remember(layer) { GlassBackdrop(layer) }
}

// Records the content (over the surface color) into the backdrop layer so glass surfaces can sample it.
@Composable
fun Modifier.captureGlassBackdrop(backdrop: GlassBackdrop): Modifier {
    val surfaceColor = MiuixTheme.colorScheme.surface
    return this
        .onGloballyPositioned { backdrop.coordinates = it }
        .drawWithContent {
            // Drawing the surface color first makes the recorded layer opaque, so the blur samples
            // real colors and not transparent pixels at the edges of the content.
            backdrop.layer.record {
                drawRect(color = surfaceColor)
                this@drawWithContent.drawContent()
            }
            // The recorded layer is also what appears on screen, so the content is drawn once and
            // the glass sees exactly what the user sees.
            drawLayer(backdrop.layer)
        }
}

@Composable
fun GlassCapsuleNavigation(
    backdrop: GlassBackdrop,
    selectedPage: Int,
    onSelect: (Int) -> Unit,
    homeIcon: ImageVector,
    logsIcon: ImageVector,
    height: Dp,
    modifier: Modifier = Modifier
) {
    val colorScheme = MiuixTheme.colorScheme
    val isDark = isSystemInDarkTheme()
    // Each tab is 96dp wide (192dp split by two equal weights), so the indicator's x offset is
    // page × 96dp, for example 0dp for page 0 and 96dp for page 1, animated with a spring of
    // damping 0.86 and stiffness 500.
    val selectedOffset by animateDpAsState(
        targetValue = 96.dp * selectedPage,
        animationSpec = spring(0.86f, 500f),
        label = "glass_selection"
    )
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .width(192.dp)
                .height(height)
                .testTag("capsule_navigation")
                .shadow(
                    elevation = 6.dp,
                    shape = CircleShape,
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.12f),
                    spotColor = Color.Black.copy(alpha = 0.14f)
                )
                .glassSurface(backdrop),
            contentAlignment = Alignment.TopStart
        ) {
            // Selection indicator: 4dp padding on every side plus an 88dp width fills exactly one
            // 96dp tab slot, and height minus 8dp leaves the same 4dp gap at the top and bottom;
            // on page 1 it spans 100dp to 188dp of the capsule.
            Box(
                modifier = Modifier
                    .offset { IntOffset(selectedOffset.roundToPx(), 0) }
                    .padding(4.dp)
                    .size(88.dp, height - 8.dp)
                    .background(
                        color = colorScheme.onSurface.copy(alpha = if (isDark) 0.10f else 0.055f),
                        shape = CircleShape
                    )
                    .border(
                        0.6.dp,
                        Color.White.copy(alpha = if (isDark) 0.12f else 0.52f),
                        CircleShape
                    )
            )
            // The row is drawn after the indicator, so the tab icons and labels sit on top of it;
            // selectableGroup groups the two tabs for accessibility services.
            Row(
                Modifier
                    .fillMaxSize()
                    .selectableGroup(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Page indices are fixed here: 0 is the tab tagged nav_home and 1 is the tab
                // tagged nav_logs, and selection is shown only when selectedPage matches one of
                // them.
                GlassTab(
                    icon = homeIcon, label = "主页", tag = "nav_home", selected = selectedPage == 0,
                    onClick = { onSelect(0) }, modifier = Modifier.weight(1f)
                )
                GlassTab(
                    icon = logsIcon, label = "日志", tag = "nav_logs", selected = selectedPage == 1,
                    onClick = { onSelect(1) }, modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * One tab cell: it fills the row height so the whole slot is tappable, reports itself as a
 * selectable Tab, and shrinks its content while pressed in place of a ripple.
 */
@Composable
private fun GlassTab(
    icon: ImageVector,
    label: String,
    tag: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // The same interaction source is handed to selectable, so the pressed state collected here
    // follows that tap target's presses.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Press feedback: the content scales to 92% while pressed and springs back to 100% on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.92f else 1f,
        animationSpec = spring(0.7f, 600f),
        label = "glass_tab_press"
    )
    val colorScheme = MiuixTheme.colorScheme
    val contentColor = if (selected) colorScheme.primary else colorScheme.onSurfaceVariantSummary
    Box(
        modifier = modifier
            .fillMaxHeight()
            .testTag(tag)
            .selectable(
                selected = selected,
                interactionSource = interactionSource,
                indication = null,
                role = Role.Tab,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // Scaling in graphicsLayer changes only how the icon and label are drawn, not the layout,
        // so neighboring views do not move during the press.
        Column(
            modifier = Modifier.graphicsLayer { scaleX = scale; scaleY = scale },
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = contentColor
            )
            Text(
                text = label,
                color = contentColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 12.sp
            )
        }
    }
}

/**
 * Draws the glass body: it clips to a capsule, draws the backdrop region lying under this surface
 * through the blur or lens effect, then adds a translucent fill, a top highlight and a gradient
 * border.
 */
@Composable
private fun Modifier.glassSurface(backdrop: GlassBackdrop): Modifier {
    val layer = rememberGraphicsLayer()
    // Held in state and read inside the draw block, so a new position recorded by
    // onGloballyPositioned triggers a redraw that resamples the backdrop at the right place.
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val isDark = isSystemInDarkTheme()
    val fallbackColor = MiuixTheme.colorScheme.surfaceContainer
    return this
        .onGloballyPositioned { coordinates.value = it }
        .drawWithCache {
            // Extra margin recorded around the surface so blur/lens edges have backdrop pixels to sample.
            val exposed = 24.dp.toPx()
            // Blur is used from Android S; on API 33 and later the blur is passed as the inner
            // effect of the lens. Below S there is no effect, which later forces the opaque
            // fallback.
            val renderEffect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val blurEffect = AndroidGlassBlur.create(6.dp.toPx())
                val glassEffect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    AndroidGlassLens.create(
                        blur = blurEffect,
                        size = size,
                        padding = exposed,
                        bend = 5.dp.toPx()
                    )
                } else {
                    blurEffect
                }
                glassEffect.asComposeRenderEffect()
            } else {
                null
            }
            layer.renderEffect = renderEffect
            // The effect layer is larger than the surface by the margin on each side; with a
            // 60×180 px surface and a 72 px margin it is 204×324 px.
            val intSize = IntSize(
                (size.width + exposed * 2).roundToInt(),
                (size.height + exposed * 2).roundToInt()
            )
            // A corner radius of half the height makes the ends fully round, which gives the
            // capsule shape used for clipping.
            val shape = RoundRect(Rect(Offset.Zero, size), CornerRadius(size.height / 2f))
            val path = Path().apply { addRoundRect(shape) }
            val borderWidth = 0.8f.dp.toPx()
            val borderBrush = Brush.linearGradient(
                colors = listOf(
                    Color.White.copy(alpha = if (isDark) 0.38f else 0.90f),
                    Color.White.copy(alpha = if (isDark) 0.05f else 0.18f),
                    Color.White.copy(alpha = if (isDark) 0.20f else 0.58f)
                )
            )
            val tintBrush = Brush.verticalGradient(
                listOf(
                    Color.White.copy(alpha = if (isDark) 0.07f else 0.18f),
                    Color.Transparent
                )
            )
            onDrawBehind {
                val backdropCoordinates = backdrop.coordinates
                val currentCoordinates = coordinates.value
                // The live path needs both an effect and two attached coordinate sets, because
                // localPositionOf requires both layouts to belong to the same attached hierarchy.
                val canRenderLiveBackdrop =
                    renderEffect != null &&
                        backdropCoordinates != null &&
                        backdropCoordinates.isAttached &&
                        currentCoordinates != null &&
                        currentCoordinates.isAttached
                clipPath(path) {
                    val glassBodyAlpha = if (canRenderLiveBackdrop) {
                        // Draw the backdrop region under this surface into the effect layer, then draw it back shifted.
                        val offset = backdropCoordinates.localPositionOf(currentCoordinates, Offset.Zero)
                        layer.record(size = intSize) {
                            translate(exposed - offset.x, exposed - offset.y) {
                                drawLayer(backdrop.layer)
                            }
                        }
                        translate(-exposed, -exposed) {
                            drawLayer(layer)
                        }
                        // With a live backdrop the fill stays partly see-through so the blurred
                        // content shows; without one it is 0.97 alpha and hides whatever lies
                        // behind.
                        if (isDark) 0.40f else 0.48f
                    } else {
                        0.97f
                    }
                    drawRect(color = fallbackColor.copy(alpha = glassBodyAlpha))
                    drawRect(brush = tintBrush)
                }
                // A stroke is centered on its path, so insetting by half the width keeps the whole
                // border inside the bounds, and reducing the radius by the same amount keeps the
                // curve concentric with the clip.
                val borderInset = borderWidth / 2f
                drawRoundRect(
                    brush = borderBrush,
                    topLeft = Offset(borderInset, borderInset),
                    size = Size(size.width - borderWidth, size.height - borderWidth),
                    cornerRadius = CornerRadius(size.height / 2f - borderInset),
                    style = Stroke(borderWidth)
                )
            }
        }
}
