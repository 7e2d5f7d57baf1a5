/*
 * Draws a full-screen white intro layout with an illustration, a two-line headline, a description,
 * a button to create an account and a text link to sign in. Font sizes, padding and button height
 * each take one of two values, chosen by whether the screen is narrower than 360dp. Both actions
 * start AuthActivity and differ only in the URL they put under AuthActivity.EXTRA_URL. Weighted
 * spacers above and below the illustration split the leftover height, which pushes the text block
 * toward the bottom.
 */
package meldaza.featdigital.io

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Takes no parameters; the context and the screen width come from composition locals read on each
 * composition.
 */
@Composable
fun IntroScreen() {

    // fontes
    val plusBold = FontFamily(Font(R.font.plus_jakarta_sans_bold, FontWeight.Bold))
    val plusMedium = FontFamily(Font(R.font.plus_jakarta_sans_medium, FontWeight.Medium))

    // The context is read here because the onClick lambdas below run outside composition, where
    // composition locals cannot be read.
    val context = LocalContext.current

    val configuration = LocalConfiguration.current

    // Used only for the "Entrar" span; the other text colors come from color resources.
    val meldazaGreen = Color(0xFF2ECC71)

    // On a 320dp-wide screen this is true, giving a 340dp cap, 20dp padding and a 28sp title; on a
    // 411dp screen the 520dp, 28dp and 32sp values apply.
    val isNarrow = configuration.screenWidthDp < 360
    val maxContentWidth = if (isNarrow) 340.dp else 520.dp
    val horizontalPadding = if (isNarrow) 20.dp else 28.dp
    val titleFontSize = if (isNarrow) 28.sp else 32.sp
    val titleLineHeight = if (isNarrow) 34.sp else 38.sp
    val bodyFontSize = if (isNarrow) 14.sp else 15.sp
    val primaryButtonHeight = if (isNarrow) 54.dp else 58.dp

    // At 600dp or wider the illustration takes 90% of the width, otherwise 86%, of the width left
    // by the widthIn cap below, e.g. on a 700dp screen the cap leaves 520dp and 90% of it is 468dp.
    val illustrationFraction = if (configuration.screenWidthDp >= 600) 0.90f else 0.86f

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Weight 2 here against weight 1 below splits free height 2:1, e.g. 300dp of leftover
        // space puts 200dp above the illustration and 100dp below it.
        Spacer(modifier = Modifier.weight(2f))

        // aspectRatio(1f) makes the height equal the resolved width, so a 468dp-wide illustration
        // is also 468dp tall.
        Image(
            painter = painterResource(id = R.drawable.ilustr_intro),
            contentDescription = "MeldaZa Logo",
            modifier = Modifier
                .widthIn(max = maxContentWidth)
                .fillMaxWidth(illustrationFraction)
                .aspectRatio(1f)
        )

        Spacer(modifier = Modifier.weight(1f))

        // The text block is capped at 560dp, wider than the illustration's 520dp cap, and
        // horizontal padding narrows it further, e.g. 560 − 2 × 28 = 504dp for the content.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding)
                .padding(bottom = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Conecte.\nSincronize. Cresça.",
                color = colorResource(id = R.color.gray_900),
                fontSize = titleFontSize,
                fontFamily = plusBold,
                textAlign = TextAlign.Center,
                lineHeight = titleLineHeight
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = "Ganhe mais visualizações no Status do WhatsApp ao participar da comunidade de contatos MeldaZa.",
                color = colorResource(id = R.color.gray_600),
                fontSize = bodyFontSize,
                fontFamily = plusMedium,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )

            Spacer(modifier = Modifier.height(40.dp))

            PrimaryActionButton(
                text = "Crie uma conta gratuita",
                onClick = {
                    val intent = Intent(context, AuthActivity::class.java).apply {
                        // This URL is the only difference between this intent and the sign-in
                        // intent below.
                        putExtra(AuthActivity.EXTRA_URL, "https://app.example/auth/signup")
                    }
                    context.startActivity(intent)
                },
                modifier = Modifier.fillMaxWidth(),
                fontFamily = plusBold,
                fontSize = 16.sp,
                height = primaryButtonHeight,
                cornerRadius = 18.dp
            )

            Spacer(modifier = Modifier.height(12.dp))

            TextButton(
                onClick = {
                    val intent = Intent(context, AuthActivity::class.java).apply {
                        putExtra(AuthActivity.EXTRA_URL, "https://app.example/auth/signin")
                    }
                    context.startActivity(intent)
                }
            ) {
                // The prompt and the link form one Text inside the TextButton, so a tap anywhere
                // on the text, not only on "Entrar", opens sign-in.
                Text(
                    text = buildAnnotatedString {
                        append("Já tem uma conta? ")
                        // Only the color and the weight are overridden, so "Entrar" keeps the font
                        // family and size given to the enclosing Text.
                        withStyle(SpanStyle(color = meldazaGreen, fontWeight = FontWeight.Bold)) {
                            append("Entrar")
                        }
                    },
                    color = colorResource(id = R.color.gray_600),
                    fontSize = bodyFontSize,
                    fontFamily = plusMedium
                )
            }
        }
    }
}
