/*
 * Shows the members of the current sync list, numbered in server order. On first composition a
 * coroutine reads the saved token, calls fetchSyncListParticipants and stores the outcome in two
 * pieces of remembered state. The body then switches on that state to show a spinner, a message or
 * the list. The header's back button finishes the hosting activity.
 */
package meldaza.featdigital.io

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Members of the current sync list, in the order the server gives them. */
@Composable
fun ParticipantsScreen() {
    val context = LocalContext.current
    // Null when the context isn't a ComponentActivity, and then the back button does nothing.
    val activity = context as? ComponentActivity
    // Bold is used only for the header title; medium is used for the empty-state message and the
    // rows.
    val bold = FontFamily(Font(R.font.plus_jakarta_sans_bold, FontWeight.Bold))
    val medium = FontFamily(Font(R.font.plus_jakarta_sans_medium, FontWeight.Medium))
    // null while loading; an empty list after a failed call too, so the screen never stays on the spinner.
    var participants by remember { mutableStateOf<List<String>?>(null) }
    // Set in the same step as participants, so the empty-list branch can tell a failed call from a
    // list that really has no members.
    var failed by remember { mutableStateOf(false) }

    // The Unit key runs the fetch once, when the screen enters composition. Recompositions don't
    // repeat it, and nothing here retries it.
    LaunchedEffect(Unit) {
        // A missing token is passed on as an empty string; the call is still made.
        val token = context.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("token_user", "").orEmpty()
        val result = fetchSyncListParticipants(token)
        // A null result marks failure. orEmpty then turns it into an empty list, which moves the
        // screen off the spinner and into the message branch.
        failed = result == null
        participants = result.orEmpty()
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF2F2F2))) {
        // statusBarsPadding comes before the inner padding, so the title and back button sit below
        // the status bar while the gradient still fills the space behind it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp))
                .background(Brush.verticalGradient(listOf(colorResource(R.color.emerald_500), Color(0xFF0D9488))))
                .statusBarsPadding()
                .padding(start = 8.dp, top = 8.dp, end = 24.dp, bottom = 24.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = { activity?.finish() },
                    content = ConfigActivityComposables.backArrowIcon
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text("Participantes", color = Color.White, fontSize = 20.sp, fontFamily = bold)
            }
        }
        // Copied into a local so the when branches can smart-cast it, which the delegated state
        // property can't be.
        val list = participants
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colorResource(R.color.emerald_500))
            }
            list.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    if (failed) "Não foi possível carregar os participantes." else "Nenhum participante na lista atual.",
                    color = colorResource(R.color.gray_600), fontSize = 14.sp, fontFamily = medium
                )
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Leading spacer item: with spacedBy adding 10dp after it, the first card starts 6
                // + 10 = 16dp below the header.
                item { Spacer(Modifier.size(6.dp)) }
                itemsIndexed(list) { index, name ->
                    Surface(shape = RoundedCornerShape(16.dp), color = Color.White, modifier = Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(painterResource(R.drawable.ic_user_circle), null, tint = colorResource(R.color.emerald_500), modifier = Modifier.size(28.dp))
                            Spacer(Modifier.width(12.dp))
                            // Numbering is one-based from the list position, so the third entry
                            // reads "3. " followed by its name.
                            Text("${index + 1}. $name", color = colorResource(R.color.gray_900), fontSize = 15.sp, fontFamily = medium)
                        }
                    }
                }
            }
        }
    }
}
