/*
 * Pairs a GraphicsLayer with layout coordinates held as Compose state, so readers recompose when
 * they are set. The coordinates stay null until assigned.
 */
package io.github.obnoza

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates

class GlassBackdrop(val layer: GraphicsLayer) {
    var coordinates by mutableStateOf<LayoutCoordinates?>(null)
}
