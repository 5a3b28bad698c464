/*
 * Builds a capsule-shaped glass effect. A runtime shader receives the size, padding and bend as
 * uniforms, and is then chained over a blur so that it samples pixels that are already blurred.
 */
package io.github.obnoza

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import androidx.compose.ui.geometry.Size

internal object AndroidGlassLens {
    /**
     * Runs the blur first, then bends the blurred content outward near the rounded rim of the glass.
     */
    fun create(
        blur: RenderEffect,
        size: Size,
        padding: Float,
        bend: Float,
    ): RenderEffect {
        val shader = RuntimeShader(SOURCE)
        // Extent is the size without padding, and the shader subtracts padding from every
        // position, so the capsule sits inside the padded area.
        shader.setFloatUniform("extent", size.width, size.height)
        shader.setFloatUniform("padding", padding)
        shader.setFloatUniform("bend", bend)
        return RenderEffect.createChainEffect(
            RenderEffect.createRuntimeShaderEffect(shader, "content"),
            blur,
        )
    }

    /**
     * The capsule's end radius is half the height. Distance from the central segment is divided by
     * that radius, giving 0 on the spine and 1 at the rim. With a height of 40, a point 20 from
     * the spine samples bend pixels toward the center, while points under 9 away are unmoved.
     * Mixing with 1.10 pushes colors 10 percent away from gray.
     */
    private const val SOURCE = """
        uniform shader content;
        uniform float2 extent;
        uniform float padding;
        uniform float bend;
        half4 main(float2 position) {
            float2 center = extent * 0.5;
            float radius = max(center.y, 1.0);
            float2 local = position - float2(padding) - center;
            float2 spine = float2(clamp(local.x, -center.x + radius, center.x - radius), 0.0);
            float2 radial = local - spine;
            float distance = length(radial);
            float rim = smoothstep(0.45, 1.0, distance / radius);
            float2 normal = radial / max(distance, 0.001);
            half4 color = content.eval(position - normal * bend * rim * rim);
            half luminance = dot(color.rgb, half3(0.2126, 0.7152, 0.0722));
            color.rgb = mix(half3(luminance), color.rgb, 1.10);
            return color;
        }
    """
}
