/*
 * Builds a blur effect with the same radius on both axes, clamping edge pixels.
 */
package io.github.obnoza

import android.graphics.RenderEffect
import android.graphics.Shader

internal object AndroidGlassBlur {
    fun create(radius: Float): RenderEffect =
        RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
}
