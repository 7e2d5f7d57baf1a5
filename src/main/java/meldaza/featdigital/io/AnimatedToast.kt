/*
 * Shows a short notice card at the top of the screen, below the status bar. The caller owns the
 * ToastState and switches its visible flag. This composable only reads that state. It slides the
 * card down into view and back up when visible turns false. The type picks both the card colour
 * and the Portuguese heading, and the body text is the state's message.
 */
package meldaza.featdigital.io

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Aviso no topo da tela; aparece enquanto state.visible, na cor do tipo. */
@Composable
fun AnimatedToast(state: ToastState, titleFont: FontFamily, bodyFont: FontFamily) {
    // This when is used as a value and has no else branch, so every ToastType needs a branch here
    // or the file does not compile.
    val (color, title) = when (state.type) {
        ToastType.SUCCESS -> Color(0xFF059669) to "Sucesso"
        ToastType.ERROR -> Color(0xFFDC2626) to "Erro"
        ToastType.INFO -> Color(0xFF0284C7) to "Aviso"
    }
    // The Box stays in the layout even while the toast is hidden; only the content inside
    // AnimatedVisibility appears and disappears.
    Box(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(16.dp), contentAlignment = Alignment.TopCenter) {
        // The offset lambdas return minus the card's full height, so the card enters from just
        // above its resting place and leaves the same way.
        AnimatedVisibility(
            visible = state.visible,
            enter = fadeIn() + slideInVertically { -it },
            exit = fadeOut() + slideOutVertically { -it },
        ) {
            Surface(shape = RoundedCornerShape(16.dp), color = color, shadowElevation = 8.dp) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(title, color = Color.White, fontSize = 14.sp, fontFamily = titleFont)
                    Text(state.message, color = Color.White, fontSize = 13.sp, fontFamily = bodyFont)
                }
            }
        }
    }
}
