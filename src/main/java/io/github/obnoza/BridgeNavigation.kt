/*
 * Builds the app's root screen, which shows either a home page or a call-log page and switches
 * between them with a floating capsule bar at the bottom. The selected page index is kept in a
 * saveable int. Each page's own saveable state is stored under its index, so switching back
 * restores it. The page layer and the capsule bar receive the same glass backdrop object. While
 * the keyboard is visible, the bar is removed and the pages get only a small bottom padding.
 */
package io.github.obnoza

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import kotlin.comparisons.maxOf
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
internal fun BridgeApp(
    settings: SettingsViewModel,
    logs: CallLogsViewModel,
    onOpenAicy: () -> Unit,
    onCopyLogs: (List<CallLogStore.Entry>) -> Unit,
) {
    // Index 0 shows the home page and any other value shows the call logs; rememberSaveable keeps
    // the choice across configuration changes.
    val currentPage = rememberSaveable { mutableIntStateOf(0) }
    // Keyed by the page index below, so a hidden page keeps its saved state until it is shown
    // again.
    val stateHolder = rememberSaveableStateHolder()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // The keyboard counts as visible whenever its bottom inset is positive in pixels. This one
    // flag decides both the page padding and whether the bar is drawn.
    val imeVisible = WindowInsets.ime.getBottom(density) > 0
    // Focus is cleared and the keyboard hidden before switching, so a text field on the old page
    // does not keep the keyboard open over the new one. The page is set directly, with no
    // animation.
    val selectPage: (Int) -> Unit = { page ->
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        currentPage.intValue = page
    }
    val backdrop = rememberGlassBackdrop()
    val safeDrawing = WindowInsets.safeDrawing
    val fontScale = LocalDensity.current.fontScale
    // Grows with the system font scale. For example, scale 1.0 gives 47dp and scale 1.3 gives
    // 50.6dp.
    val capsuleHeight = (fontScale * 12f + 35f).dp
    // Keeps the bar at least 48dp tall; at scale 1.0 the result is 48dp, because 47dp is below
    // that floor.
    val capsuleContainerHeight = maxOf(48.dp, capsuleHeight)
    // 普通页面留出底部导航安全区；键盘弹出时由系统处理输入区域，避免顶起后出现空白。
    val pageBottomPadding = if (imeVisible) 22.dp else {
        // For example, a 24dp system bottom inset plus a 48dp bar plus a 32dp gap gives 104dp,
        // enough for the last items to scroll clear of the bar.
        safeDrawing.asPaddingValues().calculateBottomPadding() + capsuleContainerHeight + 32.dp
    }

    // Back on the logs page returns to home. On the home page back is not intercepted, so the
    // default behaviour applies.
    BackHandler(enabled = currentPage.intValue == 1) {
        selectPage(0)
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .semantics { testTagsAsResourceId = true },
        containerColor = MiuixTheme.colorScheme.surface,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .captureGlassBackdrop(backdrop)
                    .imePadding(),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(
                            safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                        ),
                ) {
                    // The current index is the save key, which gives each page its own separate
                    // saved state.
                    stateHolder.SaveableStateProvider(currentPage.intValue) {
                        if (currentPage.intValue == 0) {
                            BridgeHomeScreen(
                                settings = settings,
                                onOpenAicy = onOpenAicy,
                                padding = pageBottomPadding,
                            )
                        } else {
                            CallLogsScreen(
                                model = logs,
                                onCopy = onCopyLogs,
                                bottomPadding = pageBottomPadding,
                            )
                        }
                    }
                }
            }

            // Not composed at all while the keyboard is up, so it cannot be pushed up or cover the
            // input area.
            if (!imeVisible) {
                GlassCapsuleNavigation(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .windowInsetsPadding(
                            safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal),
                        )
                        .padding(bottom = 12.dp),
                    backdrop = backdrop,
                    selectedPage = currentPage.intValue,
                    onSelect = selectPage,
                    homeIcon = HomeIcon,
                    logsIcon = LogsIcon,
                    height = capsuleContainerHeight,
                )
            }
        }
    }
}

/**
 * Stroke-only house outline on a 24-unit grid: the open roof line comes first, then the walls with
 * a door opening between x 10 and 14.
 */
private val HomeIcon = ImageVector.Builder(
    name = "BridgeHome",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).addPath(
    pathData = PathBuilder().apply {
        moveTo(3f, 10.5f)
        lineTo(12f, 3f)
        lineTo(21f, 10.5f)
        moveTo(5.5f, 9f)
        lineTo(5.5f, 20f)
        lineTo(10f, 20f)
        lineTo(10f, 14f)
        lineTo(14f, 14f)
        lineTo(14f, 20f)
        lineTo(18.5f, 20f)
        lineTo(18.5f, 9f)
    }.nodes,
    fill = null,
    stroke = SolidColor(Color.Black),
    strokeLineWidth = 1.8f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
    strokeLineMiter = 4f,
).build()

/**
 * Stroke-only rounded rectangle with three text lines, the last one shorter. Each corner is a
 * quadratic curve with a radius of 3 units.
 */
private val LogsIcon = ImageVector.Builder(
    name = "BridgeLogs",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).addPath(
    pathData = PathBuilder().apply {
        moveTo(7f, 3f)
        lineTo(17f, 3f)
        quadTo(20f, 3f, 20f, 6f)
        lineTo(20f, 18f)
        quadTo(20f, 21f, 17f, 21f)
        lineTo(7f, 21f)
        quadTo(4f, 21f, 4f, 18f)
        lineTo(4f, 6f)
        quadTo(4f, 3f, 7f, 3f)
        close()
        moveTo(8f, 8f)
        lineTo(16f, 8f)
        moveTo(8f, 12f)
        lineTo(16f, 12f)
        moveTo(8f, 16f)
        lineTo(13f, 16f)
    }.nodes,
    fill = null,
    stroke = SolidColor(Color.Black),
    strokeLineWidth = 1.8f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
    strokeLineMiter = 4f,
).build()
