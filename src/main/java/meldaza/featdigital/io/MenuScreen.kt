/*
 * Builds the app's menu screen in Compose: three cards open settings, start an account-deletion
 * request or log out, and a footer shows the version, year and in-app links. The screen keeps a
 * few state values (two dialog flags, a sending flag and the toast state), and the dialogs, cards
 * and toast overlay all read or flip them. The deletion flow runs in a fixed order: read the
 * stored token, fetch the user's details over HTTP on the IO dispatcher, build a plain-text email
 * body, then hand it to a mail app through a mailto intent or a share chooser. Logout clears the
 * stored token and restarts the main activity in a fresh task.
 */
package meldaza.featdigital.io

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Root of the menu screen; every dialog, card, footer link and toast below is driven from the
 * state values declared at its top.
 */
@Composable
fun MenuScreen() {

    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // The cast gives null when the context is not a ComponentActivity, so the back handler and the
    // header arrow then do nothing.
    val activity = context as? ComponentActivity
    // Scope tied to this composition; both the delete-request work and the toast hide timers run
    // in it, so they are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Both families are passed down to the dialogs, the cards and the toast, so every text on the
    // screen uses one of these two.
    val PlusJakartaSansBold = FontFamily(Font(R.font.plus_jakarta_sans_bold, FontWeight.Bold))
    val PlusJakartaSansMedium = FontFamily(Font(R.font.plus_jakarta_sans_medium, FontWeight.Medium))

    // Read once and remembered, so the footer year stays fixed for as long as the screen stays
    // composed.
    val year = remember { Calendar.getInstance().get(Calendar.YEAR) }
    val versionName = remember {
        // getPackageInfo can throw for an unknown package, and versionName itself can be null;
        // either case ends as "-" in the footer.
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "-"
    }

    // Width breakpoints in dp. A 412 dp phone is neither compact nor expanded, so it gets the 640
    // dp cap and 20 dp padding; a 1024 dp tablet is wide, so the cap is 860 dp.
    val isCompact = configuration.screenWidthDp < 360
    val isExpanded = configuration.screenWidthDp >= 600
    val isWide = configuration.screenWidthDp >= 1000
    val contentMaxWidth = when {
        isWide -> 860.dp
        isExpanded -> 720.dp
        else -> 640.dp
    }
    val horizontalPadding = if (isCompact) 16.dp else 20.dp

    // While this is true the logout dialog is composed; confirming or cancelling sets it back to
    // false.
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showDeleteAccountDialog by remember { mutableStateOf(false) }
    // True only while the delete request is being prepared; it disables both buttons of the delete
    // dialog and makes its cancel a no-op.
    var isSendingDeleteRequest by remember { mutableStateOf(false) }
    // Held as a MutableState object rather than a delegated var, so showToast can read the current
    // value and compare it by identity.
    val toastState = remember { mutableStateOf(ToastState()) }

    // Each call shows the toast at once and hides it 2200 ms later, unless a newer toast has taken
    // its place by then; that one keeps its own 2200 ms.
    fun showToast(message: String, type: ToastType) {
        // A new instance is made on every call, even for a repeated message, so each call gets its
        // own identity to compare against. Example: toast A at 0 ms and B at 1000 ms; A's timer at
        // 2200 ms finds B and leaves it, and B hides at 3200 ms.
        val shown = ToastState(true, message, type)
        toastState.value = shown
        coroutineScope.launch {
            delay(2200)
            // copy keeps the message and type and only turns visible off.
            if (toastState.value === shown) toastState.value = shown.copy(visible = false)
        }
    }

    // Back finishes the activity only when neither dialog is flagged open; otherwise this handler
    // consumes the press and does nothing.
    BackHandler {
        if (!showLogoutDialog && !showDeleteAccountDialog) {
            activity?.finish()
        }
    }

    // The dialog is hidden before logout runs, so its state is already false when the new task
    // starts.
    if (showLogoutDialog) {
        LogoutConfirmModal(
            painter = painterResource(R.drawable.ic_logout),
            onConfirm = {
                showLogoutDialog = false
                logout(context)
            },
            onCancel = { showLogoutDialog = false },
            titleFont = PlusJakartaSansBold,
            bodyFont = PlusJakartaSansMedium
        )
    }

    // The delete request dialog; its confirm lambda runs the whole request flow and its cancel
    // lambda is blocked while a request is in progress.
    if (showDeleteAccountDialog) {
        DeleteAccountRequestModal(
            painter = painterResource(R.drawable.ic_close_circle),
            isSending = isSendingDeleteRequest,
            onConfirm = {
                val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
                val token = prefs.getString("token_user", "").orEmpty().trim()

                if (token.isBlank()) {
                    // An error toast is shown and the dialog stays open; the early return leaves
                    // only this lambda, so no coroutine is launched.
                    showToast("Sessão inválida. Faça login novamente.", ToastType.ERROR)
                    return@DeleteAccountRequestModal
                }

                coroutineScope.launch {
                    // Set inside the coroutine before any suspension, so the dialog buttons are
                    // disabled for the whole fetch.
                    isSendingDeleteRequest = true

                    // The fetch already returns null for HTTP, JSON and network failures;
                    // runCatching also turns anything it throws into null, so both cases reach the
                    // check below.
                    val userInfo = runCatching {
                        fetchDeleteAccountUserInfo(token)
                    }.getOrNull()

                    if (userInfo == null) {
                        // The flag is reset before returning, so the dialog becomes usable again
                        // and the user can retry.
                        isSendingDeleteRequest = false
                        showToast("Não foi possível carregar os dados da conta.", ToastType.ERROR)
                        return@launch
                    }

                    // The body holds the fetched account fields; subject and body go to the mail
                    // app, and nothing is sent by this code itself.
                    val emailBody = buildDeleteAccountEmailBody(token, userInfo)
                    val emailSubject = "Solicitação de exclusão de conta"
                    val opened = openSupportEmailForDeleteRequest(
                        context = context,
                        subject = emailSubject,
                        body = emailBody
                    )

                    // Reset on both outcomes below, after the intent has been started or has
                    // failed.
                    isSendingDeleteRequest = false

                    // On success the dialog closes; on failure it stays open so the request can be
                    // tried again.
                    if (opened) {
                        showDeleteAccountDialog = false
                        showToast("Abrindo seu app de email...", ToastType.SUCCESS)
                    } else {
                        showToast("Não foi possível abrir o email.", ToastType.ERROR)
                    }
                }
            },
            onCancel = {
                if (!isSendingDeleteRequest) {
                    showDeleteAccountDialog = false
                }
            },
            titleFont = PlusJakartaSansBold,
            bodyFont = PlusJakartaSansMedium
        )
    }

    // The Box stacks the scaffold and then the toast; the toast is composed last, so it draws
    // above the menu content.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(containerColor = Color(0xFFF2F2F2)) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // Header
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(
                        RoundedCornerShape(
                            topStart = 0.dp, topEnd = 0.dp,
                            bottomStart = 32.dp, bottomEnd = 32.dp
                        )
                    )
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                colorResource(R.color.emerald_500),
                                Color(0xFF0D9488)
                            )
                        )
                    )
                    .statusBarsPadding()
                    .padding(start = 8.dp, top = 8.dp, end = 24.dp, bottom = 24.dp)
            ) {
                // Header row: a back arrow that finishes the activity at once, unlike the system
                // back which waits for dialogs to close, then the title.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = { activity?.finish() },
                        content = ConfigActivityComposables.backArrowIcon
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "Menu",
                        color = Color.White,
                        fontSize = if (isCompact) 18.sp else 20.sp,
                        fontFamily = PlusJakartaSansBold
                    )
                }
            }

            // Content
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopCenter
            ) {
                // The maximum width is applied before fillMaxWidth, so the content fills narrow
                // screens and stays centered within the cap on wider ones.
                Column(
                    modifier = Modifier
                        .widthIn(max = contentMaxWidth)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = horizontalPadding)
                        .padding(top = 24.dp, bottom = 16.dp)
                ) {
                    // 14 dp gaps between the three cards.
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {

                        // Explicit intent from the current context; the settings screen opens on
                        // top of this one.
                        MenuItemCard(
                            iconRes = R.drawable.ic_settings,
                            label = "Configurações",
                            font = PlusJakartaSansMedium,
                            iconColor = Color(0xFF6B7280),
                            iconBackground = Color(0xFFF3F4F6),
                            onClick = {
                                context.startActivity(Intent(context, ConfigActivity::class.java))
                            }
                        )

                        // This card only raises the dialog flag; the request itself starts from
                        // the dialog's confirm button.
                        MenuItemCard(
                            iconRes = R.drawable.ic_close_circle,
                            label = "Excluir Minha Conta",
                            font = PlusJakartaSansMedium,
                            iconColor = Color(0xFFEF4444),
                            iconBackground = Color(0xFFFEF2F2),
                            onClick = {
                                showDeleteAccountDialog = true
                            }
                        )

                        // Shown in bold red without a chevron; it too only raises its dialog flag,
                        // and logout runs on confirm.
                        MenuItemCard(
                            iconRes = R.drawable.ic_logout,
                            label = "Sair",
                            font = PlusJakartaSansBold,
                            textColor = Color(0xFFEF4444),
                            iconColor = Color(0xFFEF4444),
                            iconBackground = Color(0xFFFEF2F2),
                            showChevron = false,
                            onClick = {
                                showLogoutDialog = true
                            }
                        )

                    }
                }
            }

            // Footer
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // Capped to the same maximum width as the menu content, so the footer lines up
                // with the cards above it on wide screens.
                Column(
                    modifier = Modifier
                        .widthIn(max = contentMaxWidth)
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "MeldaZa - Visualizações para Status",
                        color = Color(0xFFA9A9A9),
                        fontSize = 12.sp,
                        fontFamily = PlusJakartaSansMedium,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // Shows "Versão -" when the version could not be read.
                    Text(
                        text = "Versão $versionName",
                        color = Color(0xFFA9A9A9),
                        fontSize = 11.sp,
                        fontFamily = PlusJakartaSansMedium
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "©$year Exemplo Tecnologia Ltda",
                        color = Color(0xFFA9A9A9),
                        fontSize = 11.sp,
                        fontFamily = PlusJakartaSansMedium,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Web links open inside the app through the auth activity with the URL as
                        // an extra, not in an external browser.
                        Text(
                            text = "studio.example",
                            color = Color(0xFF059669),
                            fontSize = 12.sp,
                            fontFamily = PlusJakartaSansMedium,
                            modifier = Modifier.clickable { openAuthPage(context, "https://studio.example") }
                        )
                        Text(
                            text = "•",
                            color = Color(0xFF059669),
                            fontSize = 12.sp,
                            fontFamily = PlusJakartaSansMedium
                        )
                        // Tapping the address opens a blank email to support; failure shows a
                        // platform toast instead of the animated one.
                        Text(
                            text = "support@app.example",
                            color = Color(0xFF059669),
                            fontSize = 12.sp,
                            fontFamily = PlusJakartaSansMedium,
                            modifier = Modifier.clickable { openSupportEmail(context) }
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Politica de Privacidade",
                            color = Color(0xFF059669),
                            fontSize = 12.sp,
                            fontFamily = PlusJakartaSansMedium,
                            modifier = Modifier.clickable { openAuthPage(context, "https://app.example/privacy-policy") }
                        )
                        Text(
                            text = "•",
                            color = Color(0xFF059669),
                            fontSize = 12.sp,
                            fontFamily = PlusJakartaSansMedium
                        )
                        Text(
                            text = "Termos de uso",
                            color = Color(0xFF059669),
                            fontSize = 12.sp,
                            fontFamily = PlusJakartaSansMedium,
                            modifier = Modifier.clickable { openAuthPage(context, "https://app.example/terms-of-use") }
                        )
                    }
                }
            }
        }
        }
        // Given the current toast state on every recomposition; the state itself is changed only
        // by showToast and its timers.
        AnimatedToast(
            state = toastState.value,
            titleFont = PlusJakartaSansBold,
            bodyFont = PlusJakartaSansMedium
        )
    }
}

/**
 * Starts the auth activity with the URL in its EXTRA_URL extra; the activity decides how to show
 * it.
 */
private fun openAuthPage(context: Context, url: String) {
    val intent = Intent(context, AuthActivity::class.java)
    intent.putExtra(AuthActivity.EXTRA_URL, url)
    context.startActivity(intent)
}

/**
 * ACTION_SENDTO with a mailto URI limits the handlers to apps that take mailto links.
 */
private fun openSupportEmail(context: Context) {
    val intent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("mailto:support@app.example")
        putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
    }
    // startActivity throws when no app handles the intent; that failure is shown with a platform
    // Toast, since this function has no access to the screen's toast state.
    runCatching { context.startActivity(intent) }
        .onFailure {
            Toast.makeText(context, "Não foi possível abrir o email.", Toast.LENGTH_SHORT).show()
        }
}

// Clears the stored session token and restarts the app at the main screen in a fresh task.
private fun logout(context: Context) {
    // Only the token key is removed; apply writes to disk in the background, and the in-memory
    // preferences already lack the key when the next activity reads it.
    context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().remove("token_user").apply()
    val mainIntent = Intent(context, MainActivity::class.java)
    // CLEAR_TASK with NEW_TASK removes the existing activities, this menu included, so back from
    // the main screen cannot return here.
    mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    context.startActivity(mainIntent)
}

/**
 * Confirmation dialog for logout; back and outside taps are disabled and onDismissRequest is
 * empty, so only the two buttons close it, through the caller's state.
 */
@Composable
private fun LogoutConfirmModal(
    painter: Painter,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    titleFont: FontFamily,
    bodyFont: FontFamily
) {
    val configuration = LocalConfiguration.current
    // Below 360 dp, padding, icon circle and text sizes shrink by a step.
    val isCompact = configuration.screenWidthDp < 360

    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        // At most 560 dp wide, with 16 dp side margins so it never touches the screen edges.
        Surface(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(24.dp),
            color = colorResource(R.color.white)
        ) {
            // Scrolls vertically so the content stays reachable on short or landscape screens.
            Column(
                modifier = Modifier
                    .padding(if (isCompact) 18.dp else 24.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    modifier = Modifier.size(if (isCompact) 72.dp else 80.dp),
                    shape = CircleShape,
                    color = Color(0xFFEF4444).copy(alpha = 0.1f)
                ) {
                    Icon(
                        painter = painter,
                        contentDescription = null,
                        modifier = Modifier.padding(if (isCompact) 18.dp else 20.dp),
                        tint = Color(0xFFEF4444)
                    )
                }
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = "Deseja sair da conta?",
                    color = colorResource(R.color.gray_900),
                    fontSize = if (isCompact) 18.sp else 20.sp,
                    fontFamily = titleFont,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "Ao sair, voce sera desconectado da sua conta, mas podera voltar depois.",
                    modifier = Modifier.padding(top = 12.dp),
                    color = colorResource(R.color.gray_600),
                    fontSize = if (isCompact) 13.sp else 14.sp,
                    fontFamily = bodyFont,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(32.dp))
                Button(
                    onClick = onConfirm,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFEF4444)
                    )
                ) {
                    Text(
                        text = "Sair",
                        color = colorResource(R.color.white),
                        fontFamily = titleFont
                    )
                }
                TextButton(
                    onClick = onCancel,
                    modifier = Modifier.padding(top = 8.dp)
                ) {
                    Text(
                        text = "Cancelar",
                        color = colorResource(R.color.gray_600),
                        fontFamily = titleFont
                    )
                }
            }
        }
    }
}

/**
 * Same layout as the logout dialog, plus isSending: while true both buttons are disabled and the
 * main label reads "Preparando...".
 */
@Composable
private fun DeleteAccountRequestModal(
    painter: Painter,
    isSending: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    titleFont: FontFamily,
    bodyFont: FontFamily
) {
    val configuration = LocalConfiguration.current
    val isCompact = configuration.screenWidthDp < 360

    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(24.dp),
            color = colorResource(R.color.white)
        ) {
            Column(
                modifier = Modifier
                    .padding(if (isCompact) 18.dp else 24.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    modifier = Modifier.size(if (isCompact) 72.dp else 80.dp),
                    shape = CircleShape,
                    color = Color(0xFFEF4444).copy(alpha = 0.1f)
                ) {
                    Icon(
                        painter = painter,
                        contentDescription = null,
                        modifier = Modifier.padding(if (isCompact) 18.dp else 20.dp),
                        tint = Color(0xFFEF4444)
                    )
                }
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = "Solicitar exclusão da conta",
                    color = colorResource(R.color.gray_900),
                    fontSize = if (isCompact) 18.sp else 20.sp,
                    fontFamily = titleFont,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "Para solicitar a exclusão, enviaremos um email para support@app.example com os dados da sua conta.",
                    modifier = Modifier.padding(top = 12.dp),
                    color = colorResource(R.color.gray_600),
                    fontSize = if (isCompact) 13.sp else 14.sp,
                    fontFamily = bodyFont,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(32.dp))
                Button(
                    onClick = onConfirm,
                    enabled = !isSending,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFEF4444)
                    )
                ) {
                    Text(
                        text = if (isSending) "Preparando..." else "Enviar solicitação",
                        color = colorResource(R.color.white),
                        fontFamily = titleFont
                    )
                }
                TextButton(
                    onClick = onCancel,
                    enabled = !isSending,
                    modifier = Modifier.padding(top = 8.dp)
                ) {
                    Text(
                        text = "Cancelar",
                        color = colorResource(R.color.gray_600),
                        fontFamily = titleFont
                    )
                }
            }
        }
    }
}

/**
 * A tappable card row with a circled icon, a label and an optional chevron; the defaults give a
 * dark label on a grey-blue icon circle.
 */
@Composable
private fun MenuItemCard(
    iconRes: Int,
    label: String,
    font: FontFamily,
    textColor: Color = Color(0xFF0F172A),
    iconColor: Color = Color(0xFF64748B),
    iconBackground: Color = Color(0xFFF1F5F9),
    showChevron: Boolean = true,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(16.dp)
    // Surface takes onClick, so the whole card is the touch target; the shadow uses the same 16 dp
    // shape as the surface so both outlines match.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 2.dp,
                shape = shape,
                ambientColor = Color(0x08000000),
                spotColor = Color(0x14000000)
            ),
        shape = shape,
        color = Color.White,
        onClick = onClick
    ) {
        // SpaceBetween puts the icon and label at the start and the chevron at the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(iconBackground),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = iconColor
                    )
                }
                Spacer(modifier = Modifier.width(16.dp))
                Text(
                    text = label,
                    color = textColor,
                    fontSize = 15.sp,
                    fontFamily = font
                )
            }
            // Without the chevron, the icon and label stay at the start and the end of the row is
            // empty.
            if (showChevron) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color(0xFFCBD5E1)
                )
            }
        }
    }
}

/**
 * Fetches the signed-in user's details on the IO dispatcher. It returns null for a blank body,
 * "ok" not true, missing "data" or "user", or any exception; otherwise missing or blank text
 * fields become "-", and a missing plan gives ID 0 and name "-".
 */
internal suspend fun fetchDeleteAccountUserInfo(token: String): DeleteAccountUserInfo? = withContext(Dispatchers.IO) {
    var connection: HttpURLConnection? = null
    try {
        val url = URL("https://app.example/api/user/info")
        // 15-second limits each for connecting and for reading, so a stalled server ends in an
        // exception, which the catch below turns into null.
        connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }

        val code = connection.responseCode
        // Non-2xx replies are read from the error stream; a JSON error body there usually lacks
        // "ok": true and so also ends in null.
        val stream = if (code in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        // errorStream can be null, which leaves an empty body; use closes the reader after the
        // text is read.
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

        if (body.isBlank()) {
            return@withContext null
        }

        // Non-JSON text makes the constructor throw JSONException, which the catch below turns
        // into null.
        val response = JSONObject(body)
        // A missing "ok" key counts as false.
        if (!response.optBoolean("ok", false)) {
            return@withContext null
        }

        val data = response.optJSONObject("data") ?: return@withContext null
        val user = data.optJSONObject("user") ?: return@withContext null
        // Optional: without it the plan fields fall back below instead of failing the whole
        // result.
        val plan = user.optJSONObject("plan")

        // Example: a user with email "" and plan {"id": 3, "name": ""} gives email "-", planId 3
        // and planName "-"; optInt also gives 0 when "id" is missing or not a number.
        DeleteAccountUserInfo(
            ids = user.optString("ids").ifBlank { "-" },
            email = user.optString("email").ifBlank { "-" },
            signinType = user.optString("signin_type").ifBlank { "-" },
            accountStatus = user.optString("account_status").ifBlank { "-" },
            created = user.optString("created").ifBlank { "-" },
            lastAccess = user.optString("last_access").ifBlank { "-" },
            planId = plan?.optInt("id") ?: 0,
            planName = plan?.optString("name").orEmpty().ifBlank { "-" }
        )
    } catch (_: Exception) {
        // Any exception, network or parsing, becomes null for the caller.
        null
    } finally {
        // Runs on every path, early null returns included, so the connection is always released.
        connection?.disconnect()
    }
}

/**
 * Builds a plain-text request made of greeting lines, the account fields and a closing line;
 * appendLine ends each line with a newline.
 */
internal fun buildDeleteAccountEmailBody(token: String, info: DeleteAccountUserInfo): String {
    return buildString {
        appendLine("Olá, equipe de suporte.")
        appendLine()
        appendLine("Solicito a exclusão da minha conta.")
        appendLine()
        appendLine("Dados da conta:")
        appendLine("- IDs: ${info.ids}")
        appendLine("- E-mail: ${info.email}")
        appendLine("- Tipo da conta: ${info.signinType}")
        appendLine("- Status da conta: ${info.accountStatus}")
        // With no plan this line reads "- Plano: - (ID 0)".
        appendLine("- Plano: ${info.planName} (ID ${info.planId})")
        appendLine("- Criada em: ${info.created}")
        appendLine("- Último acesso: ${info.lastAccess}")
        appendLine()
        appendLine("Solicito a exclusão da minha conta.")
    }
}

/**
 * Opens a mail app prefilled with the request; it returns true once an activity has been started,
 * which does not mean the email was sent, and false when starting throws.
 */
internal fun openSupportEmailForDeleteRequest(
    context: Context,
    subject: String,
    body: String
): Boolean {
    // The address and the query go in together as one opaque part, since the builder's query
    // parameters would clear an opaque part; subject and body are percent-encoded, so the newlines
    // from the body builder survive in the mailto link.
    val mailtoUri = Uri.Builder()
        .scheme("mailto")
        .encodedOpaquePart("support@app.example?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}")
        .build()

    // Subject and body travel both in the URI and as extras, so they arrive whichever of the two
    // the mail app reads.
    val intentByMailtoUri = Intent(Intent.ACTION_SENDTO).apply {
        data = mailtoUri
        putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, body)
    }

    // Fallback that any app accepting plain text can handle, shown through a chooser.
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, body)
    }

    return runCatching {
        // The mailto intent is used only when an activity resolves for it; otherwise the chooser
        // is started.
        if (intentByMailtoUri.resolveActivity(context.packageManager) != null) {
            context.startActivity(intentByMailtoUri)
        } else {
            context.startActivity(Intent.createChooser(sendIntent, "Enviar email"))
        }
        // Reached only when startActivity did not throw; any exception makes getOrDefault return
        // false.
        true
    }.getOrDefault(false)
}
