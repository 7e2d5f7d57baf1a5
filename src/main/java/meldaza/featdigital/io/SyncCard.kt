/*
 * Renders a status card for contact sync. It reduces the optional status and the loading flag to
 * one SyncState, and each visual choice is a `when` on that state: icon, title, description and
 * button. While loading, only a shimmer placeholder is drawn. In NO_LIST the button is omitted,
 * and while joining it shows a spinner. The one callback, onJoinClick, serves both the join and
 * the import button, so the caller has to tell them apart from its own status.
 */
package meldaza.featdigital.io

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless: everything it shows comes from the parameters, and its only output is onJoinClick.
 * The bold family styles the titles and button label, and the medium family styles the
 * description.
 */
@Composable
fun SyncCard(
    bold: FontFamily,
    medium: FontFamily,
    status: SyncStatus?,
    isLoading: Boolean,
    isJoining: Boolean,
    onJoinClick: () -> Unit
) {
    // Only accent comes from resources. The other colors are fixed ARGB values used only inside
    // this card.
    val accent      = colorResource(R.color.emerald_500)
    val sky500      = Color(0xFF0EA5E9)
    val sky600      = Color(0xFF0284C7)
    val sky50       = Color(0xFFF0F9FF)
    val gray800     = Color(0xFF1F2937)
    val gray500     = Color(0xFF6B7280)
    val violet600   = Color(0xFF7C3AED)
    val violet50    = Color(0xFFF5F3FF)
    val gray600     = Color(0xFF4B5563)
    val emerald50   = Color(0xFFECFDF5)
    val shadowSpot  = Color(0x14000000)
    val shadowAmb   = Color(0x08000000)

    // Null when status is null. A negative count is treated like null further down, which gives
    // the generic wording.
    val available    = status?.availableContactsToImport

    // Branch order decides the result, because the first match wins. isImportDone is tested before
    // isInList, so a user with importDone=true, batchOpen=true, inList=true and batchStatus
    // "released" gets OPEN_TO_JOIN, not RELEASED. After the first branch, status is smart-cast to
    // non-null.
    val syncState = when {
        isLoading || status == null                                          -> SyncState.LOADING
        status.isImportDone && !status.isBatchOpen                           -> SyncState.NO_LIST
        status.isImportDone && status.isBatchOpen                            -> SyncState.OPEN_TO_JOIN
        // Only the exact lowercase string "released" gives RELEASED. Any other userBatchStatus
        // with isInList true falls through to WAITING.
        status.isInList && status.userBatchStatus == "released"                -> SyncState.RELEASED
        status.isInList                                                        -> SyncState.WAITING
        status.isBatchOpen                                                    -> SyncState.OPEN_TO_JOIN
        else                                                           -> SyncState.NO_LIST
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(12.dp, RoundedCornerShape(24.dp),
                ambientColor = shadowAmb, spotColor = shadowSpot),
        shape    = RoundedCornerShape(24.dp),
        color    = Color.White
    ) {
        // return@Surface leaves only the content lambda, so the header and button are never
        // composed while loading. The placeholder has a fixed height of 180dp.
        if (syncState == SyncState.LOADING) {
            Box(modifier = Modifier.height(180.dp).fillMaxWidth().shimmerEffect())
            return@Surface
        }

        Column {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // LOADING never gets here, so the else branch covers only OPEN_TO_JOIN, which
                    // gets the sky icon and colors.
                    val (iconRes, iconTint, iconBg) = when (syncState) {
                        SyncState.WAITING -> Triple(R.drawable.ic_clock, violet600, violet50)
                        SyncState.RELEASED   -> Triple(R.drawable.ic_usersync, accent, emerald50)
                        SyncState.NO_LIST -> Triple(R.drawable.ic_reserve, gray500, Color(0xFFF3F4F6))
                        else -> Triple(R.drawable.ic_contacts_card, sky600, sky50)
                    }
                    Box(modifier = Modifier.size(52.dp).clip(CircleShape).background(iconBg),
                        contentAlignment = Alignment.Center) {
                        // The RELEASED icon is drawn at 30dp instead of 26dp.
                        Icon(painterResource(iconRes), null, modifier = Modifier.size(
                            if (syncState == SyncState.RELEASED) 30.dp else 26.dp), tint = iconTint)
                    }
                    Spacer(modifier = Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(when (syncState) {
                            SyncState.WAITING -> "Tudo pronto! 🚀"
                            // Singular or plural by count: 1 gives "1 contato disponível", 5 gives
                            // "5 contatos disponíveis", and 0 gives "0 contatos disponíveis". Null
                            // or negative falls back to the text without a number.
                            SyncState.RELEASED   -> if (available != null && available >= 0) if (available == 1) "1 contato disponível" else "$available contatos disponíveis" else "Contatos disponíveis"
                            SyncState.NO_LIST -> "Sem lista no momento"
                            else -> "Participe da próxima sincronização"
                        }, color = gray800, fontSize = 15.sp, fontFamily = bold, lineHeight = 20.sp)

                        Spacer(modifier = Modifier.height(4.dp))

                        // A single annotated string keeps the bold, recolored spans inside the
                        // same paragraph. The base color is gray500, and each span overrides it.
                        Text(text = buildAnnotatedString {
                            when (syncState) {
                                SyncState.WAITING -> {
                                    append("Você já entrou na ")
                                    withStyle(SpanStyle(color = gray600, fontWeight = FontWeight.Bold)) {
                                        append("lista de participantes")
                                    }
                                    append(". Assim que a lista de contatos estiver disponível, você será ")
                                    withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)) { append("notificado") }
                                    append(".")
                                }
                                // Uses the same null/negative and singular/plural rules as the
                                // title, so the two lines always agree on the count.
                                SyncState.RELEASED -> {
                                    append("A lista foi liberada! ")
                                    if (available != null && available >= 0) {
                                        if (available == 1) append("Importe 1 contato agora para expandir sua rede.")
                                        else append("Importe $available contatos agora para expandir sua rede.")
                                    } else {
                                        append("Importe os contatos agora para expandir sua rede.")
                                    }
                                }
                                SyncState.NO_LIST -> append("No momento não há listas abertas. Aguarde a próxima oportunidade.")
                                else -> {
                                    append("Entre na ")
                                    withStyle(SpanStyle(color = gray600, fontWeight = FontWeight.Bold)) { append("lista de participantes") }
                                    append(" para receber a próxima ")
                                    withStyle(SpanStyle(color = gray600, fontWeight = FontWeight.Bold)) { append("lista de contatos") }
                                    append(".")
                                }
                            }
                        }, color = gray500, fontSize = 13.sp, fontFamily = medium, lineHeight = 17.sp)
                    }
                }

                // NO_LIST has nothing to act on, so the whole button block, including its top
                // spacer, is left out.
                if (syncState != SyncState.NO_LIST) {
                    Spacer(modifier = Modifier.height(20.dp))
                    val btnLabel = when (syncState) {
                        SyncState.WAITING -> "Aguardando liberação..."
                        SyncState.RELEASED   -> "Importar contatos"
                        else -> "Entrar na lista"
                    }
                    // The button is disabled while waiting or while a join is in flight. RELEASED
                    // and OPEN_TO_JOIN both call onJoinClick.
                    val canClick = syncState != SyncState.WAITING && !isJoining
                    // RELEASED uses a gradient from accent to accent, so it shows as a flat accent
                    // fill. WAITING gets a flat light fill so it reads as inactive.
                    val btnBrush = when {
                        syncState == SyncState.WAITING -> SolidColor(Color(0xFFE2E8F0))
                        syncState == SyncState.RELEASED   -> Brush.horizontalGradient(listOf(accent, accent))
                        else -> Brush.horizontalGradient(listOf(sky500, sky600))
                    }

                    // Modifier order matters here. The shadow comes before the clip, so it is not
                    // cut off. The clip comes before the background and clickable, so the fill and
                    // the ripple follow the 16dp corners. drawBehind follows the background, so
                    // its highlights sit on top of the fill but under the label.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .then(if (canClick)
                                Modifier.shadow(4.dp, RoundedCornerShape(16.dp),
                                    ambientColor = Color(0x14080808), spotColor = Color(0x33080808))
                            else Modifier)
                            .clip(RoundedCornerShape(16.dp))
                            .background(btnBrush)
                            .drawBehind {
                                // Two top highlights are drawn only on the enabled button: a faint
                                // fade over the top 12dp and a brighter 2dp edge. Both come from
                                // vertical gradients that turn transparent at endY.
                                if (canClick) {
                                    drawRect(brush = Brush.verticalGradient(
                                        colors = listOf(Color(0x1FFFFFFF), Color.Transparent),
                                        endY = 12.dp.toPx()))
                                    drawRect(brush = Brush.verticalGradient(
                                        colors = listOf(Color(0x33FFFFFF), Color.Transparent),
                                        endY = 2.dp.toPx()))
                                }
                            }
                            .clickable(enabled = canClick) { onJoinClick() },
                        contentAlignment = Alignment.Center
                    ) {
                        // The spinner replaces the label during a join. Because canClick is false
                        // then, extra taps are ignored until isJoining clears.
                        if (isJoining) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            // The label is white on the colored fills and muted gray on the light
                            // WAITING fill.
                            Text(btnLabel, color = if (syncState != SyncState.WAITING) Color.White else Color(0xFF94A3B8),
                                fontSize = 15.sp, fontFamily = bold)
                        }
                    }
                }
            }
        }
    }
}
