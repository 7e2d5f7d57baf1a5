/*
 * Renders a rounded, gradient-filled clickable row that shows either white label text or a small
 * white progress spinner with optional text. One flag, derived from enabled and isLoading
 * together, picks the gradient colors, the shadow, the top highlight and whether clicks are
 * accepted. Modifier order matters here: the shadow comes before clip so it is drawn around the
 * rounded shape, while the background, the highlight and the click area come after clip and so
 * stay inside it.
 */
package meldaza.featdigital.io

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Botão primário com gradiente success e texto branco (3 variações de texto). */
@Composable
fun PrimaryActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fontFamily: FontFamily? = null,
    fontSize: TextUnit = 16.sp,
    height: Dp = 56.dp,
    cornerRadius: Dp = 16.dp,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    /**
     * Texto exibido na variação "Loading" (ícone + texto).
     * Quando null/blank, apenas o indicador circular é mostrado.
     */
    loadingText: String? = null,
) {
    val shape = RoundedCornerShape(cornerRadius)
    // Loading counts as disabled, so a button with enabled true and isLoading true still ignores
    // clicks and shows the gray fill.
    val isEnabled = enabled && !isLoading
    val emerald500 = colorResource(id = R.color.emerald_500)
    val greenBrand = Color(0xFF059669)
    val disabledGray = Color(0xFFE2E8F0)
    // When disabled, both gradient stops are the same gray, so the horizontal gradient draws as
    // one flat color.
    val gradientBrush = if (isEnabled) {
        Brush.horizontalGradient(colors = listOf(emerald500, greenBrand))
    } else {
        Brush.horizontalGradient(colors = listOf(disabledGray, disabledGray))
    }

    // The lambda reads isEnabled, so it is keyed on that flag and rebuilt only when it changes.
    // Without the key, a remembered lambda would keep drawing the state it was first created with.
    val drawTopHighlight = remember(isEnabled) {
        { scope: DrawScope ->
            if (isEnabled) {
                // Two white-to-transparent bands are stacked: a faint one over the top 12dp and a
                // stronger one over the top 2dp. Both heights are converted to pixels with the
                // scope's density.
                val topHighlight = with(scope) { 12.dp.toPx() }
                val topEdgeLine = with(scope) { 2.dp.toPx() }
                scope.drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0x1FFFFFFF), Color.Transparent),
                        startY = 0f,
                        endY = topHighlight,
                    ),
                )
                scope.drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0x33FFFFFF), Color.Transparent),
                        startY = 0f,
                        endY = topEdgeLine,
                    ),
                )
            }
        }
    }

    // Because clickable follows clip, the press indication is confined to the rounded shape rather
    // than the rectangular bounds.
    Row(
        modifier = modifier
            .height(height)
            .then(
                if (isEnabled) Modifier.shadow(
                    elevation = 4.dp,
                    shape = shape,
                    ambientColor = Color(0x14080808),
                    spotColor = Color(0x33080808),
                )
                else Modifier
            )
            .clip(shape)
            .background(gradientBrush)
            .drawBehind(drawTopHighlight)
            .clickable(
                enabled = isEnabled,
                onClick = onClick,
            )
            .defaultMinSize(minHeight = height),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While loading, the text parameter is not shown at all and the spinner takes its place.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            // A null or blank loadingText leaves only the 16dp spinner. Otherwise an 8dp gap and
            // the trimmed text follow it.
            if (!loadingText.isNullOrBlank()) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = loadingText.trim(),
                    color = Color.White,
                    fontSize = fontSize,
                    fontFamily = fontFamily,
                )
            }
        } else {
            Text(
                text = text,
                color = Color.White,
                fontSize = fontSize,
                fontFamily = fontFamily,
            )
        }
    }
}
