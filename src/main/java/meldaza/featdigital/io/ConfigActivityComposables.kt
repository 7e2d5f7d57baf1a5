package meldaza.featdigital.io

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import meldaza.featdigital.io.ui.theme.MeldaZaTheme

/**
 * Holds composable lambdas as single shared instances, so each is allocated once rather than
 * rebuilt on every recomposition.
 */
internal object ConfigActivityComposables {
  /**
   * Wraps the config screen in the app theme, so its colors and typography come from MeldaZaTheme.
   */
  internal val themedConfigScreen: @Composable () -> Unit = {
      MeldaZaTheme(content = ConfigActivityComposables.configScreen)
  }

  /**
   * This is kept apart from themedConfigScreen so the themed wrapper passes this one shared
   * instance as its content.
   */
  internal val configScreen: @Composable () -> Unit = {
      ConfigScreen()
  }

  /**
   * White back-arrow icon with a spoken label for accessibility.
   */
  internal val backArrowIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar",
          tint = Color.White)
  }
}
