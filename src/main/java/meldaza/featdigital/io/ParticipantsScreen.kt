package meldaza.featdigital.io

import androidx.compose.runtime.Composable

@Composable
fun ParticipantsScreen() {
    TODO("issue 6")
}
