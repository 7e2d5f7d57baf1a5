/*
 * Supplies a reusable composable lambda that draws the user-edit icon tinted emerald, padded 16 dp
 * on every side.
 */
package meldaza.featdigital.io

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal object EditProfileModalComposables {
  /**
   * The null contentDescription marks the icon as decorative, so screen readers skip it and any
   * spoken label must come from the surrounding content.
   */
  internal val editIcon: @Composable () -> Unit = {
      Icon(painter = painterResource(id = R.drawable.ic_user_edit), contentDescription =
          null, modifier = Modifier.padding(all = 16.dp), tint = colorResource(id =
          R.color.emerald_500))
  }
}
