/*
 * Gives any composable a gray placeholder background crossed by a lighter band. The band is moved
 * by an infinite transition that restarts every 1200 ms.
 */
package meldaza.featdigital.io

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.getValue

/** Fundo cinza com um brilho que atravessa da esquerda para a direita enquanto carrega. */
fun Modifier.shimmerEffect(): Modifier = composed {
    // x runs linearly from -600 to 1200 px. The 600 px band therefore starts just left of x = 0
    // and ends spanning 1200 to 1800.
    val x by rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = -600f,
        targetValue = 1200f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmerX",
    )
    // The gradient covers only x to x + 600. linearGradient's default clamp mode paints the edge
    // gray everywhere outside that range.
    background(
        Brush.linearGradient(
            colors = listOf(Color(0xFFE5E7EB), Color(0xFFF3F4F6), Color(0xFFE5E7EB)),
            start = Offset(x, 0f),
            end = Offset(x + 600f, 0f),
        )
    )
}
