/*
 * Wraps content in a light Material3 theme with emerald and teal colors, and applies the Plus
 * Jakarta Sans family to three text styles.
 */
package meldaza.featdigital.io.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import meldaza.featdigital.io.R

/**
 * Only Medium and Bold are bundled, so a request for another weight gets the closer of these two.
 */
private val PlusJakartaSans = FontFamily(
    Font(R.font.plus_jakarta_sans_medium, FontWeight.Medium),
    Font(R.font.plus_jakarta_sans_bold, FontWeight.Bold),
)

/**
 * Roles not set here keep lightColorScheme's default values.
 */
private val MeldaZaColors = lightColorScheme(
    primary = Color(0xFF10B981),
    onPrimary = Color.White,
    secondary = Color(0xFF0D9488),
    background = Color(0xFFF8FAFC),
    surface = Color.White,
    onSurface = Color(0xFF111827),
    error = Color(0xFFEF4444),
)

/** Tema Material3 do app: verde esmeralda e a fonte Plus Jakarta Sans. */
@Composable
fun MeldaZaTheme(content: @Composable () -> Unit) {
    // Default Typography is the base. Only bodyLarge, bodyMedium and titleLarge get the custom
    // family, and merge keeps each style's own size and spacing.
    val base = Typography()
    MaterialTheme(
        colorScheme = MeldaZaColors,
        typography = base.copy(
            bodyLarge = base.bodyLarge.merge(TextStyle(fontFamily = PlusJakartaSans)),
            bodyMedium = base.bodyMedium.merge(TextStyle(fontFamily = PlusJakartaSans)),
            titleLarge = base.titleLarge.merge(TextStyle(fontFamily = PlusJakartaSans, fontWeight = FontWeight.Bold)),
        ),
        content = content,
    )
}
