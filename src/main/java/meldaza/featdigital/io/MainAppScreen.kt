package meldaza.featdigital.io

import androidx.compose.runtime.Composable

@Composable
fun MainAppScreen(openUpdateModalOnStart: Boolean, incomingUpdateUrl: String, incomingLatestVersion: String) {
    TODO("issue 5")
}
