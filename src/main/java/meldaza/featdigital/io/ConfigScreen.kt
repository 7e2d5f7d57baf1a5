/*
 * Shows a settings screen where the user picks the account that contacts sync to, and saves that
 * choice under PREF_SYNC_TARGET in the "app_settings" SharedPreferences. The saved id is read once
 * into Compose state, and the option list always starts with the local-phone entry. A
 * LaunchedEffect keyed on the contacts-permission flag calls refreshSyncOptions, which runs
 * queryDeviceSyncOptions on the IO dispatcher and merges the accounts it finds. Granting
 * permission through the launcher flips that flag, which reruns the query. Picking an item only
 * changes in-memory state; nothing is written until Salvar is pressed.
 */
package meldaza.featdigital.io

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Name of the SharedPreferences file; the Save button writes to it and the initial selection is
 * read from it.
 */
private const val SETTINGS_PREFS_NAME = "app_settings"

/**
 * Key holding the selected option id, either LOCAL_PHONE_ID or an account key of the form
 * "type|name" built in queryDeviceSyncOptions.
 */
private const val PREF_SYNC_TARGET = "sync_target"

/**
 * Id of the local-device option. It is also the fallback selection whenever the saved or chosen id
 * is missing from the current option list.
 */
private const val LOCAL_PHONE_ID = "phone_local"

@Composable
fun ConfigScreen() {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Widths under 360dp count as compact. A 320dp screen, for example, gets an 18sp title and
    // 16dp side padding instead of 20sp and 20dp.
    val isCompactWidth = configuration.screenWidthDp < 360
    val titleFontSize = if (isCompactWidth) 18.sp else 20.sp
    val activity = context as? ComponentActivity
    val plusJakartaSansBold = FontFamily(Font(R.font.plus_jakarta_sans_bold, weight = FontWeight.Bold))
    val plusJakartaSansMedium = FontFamily(Font(R.font.plus_jakarta_sans_medium, weight = FontWeight.Medium))
    val density = LocalDensity.current
    // Keyed on context, so the preferences object is fetched once per context rather than on every
    // recomposition.
    val prefs = remember(context) {
        context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)
    }
    // Caps the content column width. A 700dp-wide screen matches the 600 branch and gets 720.dp; a
    // 1200dp screen gets 860.dp; anything under 600 gets 640.dp.
    val containerMaxWidth = when {
        configuration.screenWidthDp >= 1000 -> 860.dp
        configuration.screenWidthDp >= 600 -> 720.dp
        else -> 640.dp
    }
    val contentHorizontalPadding = if (isCompactWidth) 16.dp else 20.dp

    // Read from preferences only on first composition. Later changes stay in this state until Save
    // persists them.
    var selectedContactsAccount by remember {
        mutableStateOf(prefs.getString(PREF_SYNC_TARGET, LOCAL_PHONE_ID) ?: LOCAL_PHONE_ID)
    }
    // Starts with only the local option so the dropdown has an entry before the first query
    // finishes.
    var syncOptions by remember { mutableStateOf(listOf(localPhoneOption())) }

    var isLoadingContactsAccounts by remember { mutableStateOf(false) }
    // Seeded from the current grant. Afterwards it changes only through the launcher result below.
    var hasContactsReadPermission by remember { mutableStateOf(hasContactsPermission(context)) }
    var accountMenuExpanded by remember { mutableStateOf(false) }
    // Measured field width in pixels, recorded by onGloballyPositioned. It stays 0 until the first
    // layout pass, and the dropdown checks for that before using it.
    var accountFieldWidthPx by remember { mutableStateOf(0) }
    val accountFieldWidthDp = with(density) { accountFieldWidthPx.toDp() }

    // If the selected id is not in syncOptions, the label falls back to the local text. During the
    // first load, for example, a saved account id shows as "Neste Dispositivo" until the query
    // returns and the list contains it.
    val selectedAccountLabel = syncOptions.firstOrNull { it.id == selectedContactsAccount }?.label ?: "Neste Dispositivo"

    // Setting hasContactsReadPermission here changes the LaunchedEffect key, so a grant triggers a
    // new account query without any extra call.
    val requestContactsPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            hasContactsReadPermission = isGranted
            if (!isGranted) {
                Toast.makeText(context, "Permissão de contatos negada.", Toast.LENGTH_SHORT).show()
            }
        }
    )
    // System back closes the hosting activity. If the context is not a ComponentActivity, activity
    // is null and back does nothing.
    BackHandler { activity?.finish() }

    // Rebuilds syncOptions and keeps selectedContactsAccount valid. Without permission the list
    // shrinks to the local option, so a saved account id is reset to LOCAL_PHONE_ID, and pressing
    // Save afterwards stores that reset value.
    suspend fun refreshSyncOptions() {
        isLoadingContactsAccounts = true
        val contactsAccounts = if (hasContactsReadPermission) {
            queryDeviceSyncOptions(context)
        } else {
            emptyList()
        }
        // The local option is always first. Any queried entry whose id equals LOCAL_PHONE_ID is
        // dropped so the local entry never appears twice.
        syncOptions = listOf(localPhoneOption()) + contactsAccounts.filterNot { it.id == LOCAL_PHONE_ID }

        // Resets a selection that no longer matches any option, such as an account that has been
        // removed from the device.
        if (syncOptions.none { it.id == selectedContactsAccount }) {
            selectedContactsAccount = LOCAL_PHONE_ID
        }
        isLoadingContactsAccounts = false
    }

    // Runs on first composition and again each time the permission flag changes. A change in the
    // key mid-query cancels the running coroutine and starts a new one.
    LaunchedEffect(hasContactsReadPermission) {
        refreshSyncOptions()
    }

    Scaffold(containerColor = Color(0xFFF2F2F2)) { innerPadding ->

        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {

            // Header bar with rounded bottom corners. statusBarsPadding keeps the back button and
            // title below the system status bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp))
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                colorResource(R.color.emerald_500),
                                Color(0xFF0D9488)
                            )
                        )
                    )
                    .statusBarsPadding()
                    .padding(start = 8.dp, end = 24.dp, top = 8.dp, bottom = 24.dp)
            ) {

                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { activity?.finish() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Voltar",
                            tint = Color.White
                        )
                    }

                    Spacer(modifier = Modifier.width(4.dp))

                    Text(
                        text = "Configurações",
                        color = Color.White,
                        fontSize = titleFontSize,
                        fontFamily = plusJakartaSansBold
                    )
                }
            }

            // weight(1f) gives this area all leftover height, which keeps the Save button pinned
            // to the bottom of the screen.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopCenter
            ) {
                // widthIn comes before fillMaxWidth, so the column fills the width only up to
                // containerMaxWidth. The parent's TopCenter alignment then centres it on wide
                // screens.
                Column(
                    modifier = Modifier
                        .widthIn(max = containerMaxWidth)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = contentHorizontalPadding, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {

                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color.White
                    ) {
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {

                            Text(
                                "Sincronizar Com",
                                color = colorResource(R.color.gray_900),
                                fontSize = 16.sp,
                                fontFamily = plusJakartaSansBold
                            )

                            Spacer(modifier = Modifier.height(4.dp))

                            Text(
                                "Defina onde os contatos serão sincronizados",
                                modifier = Modifier.fillMaxWidth(),
                                color = colorResource(R.color.gray_600),
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                fontFamily = plusJakartaSansMedium
                            )

                            Spacer(modifier = Modifier.height(16.dp))

                            // Shown while refreshSyncOptions runs, between setting
                            // isLoadingContactsAccounts to true and back to false.
                            if (isLoadingContactsAccounts) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        color = colorResource(R.color.emerald_500),
                                        strokeWidth = 2.dp
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(
                                        text = "Carregando opções...",
                                        color = colorResource(R.color.gray_600),
                                        fontSize = 13.sp,
                                        fontFamily = plusJakartaSansMedium
                                    )
                                }
                                Spacer(modifier = Modifier.height(12.dp))
                            }

                            // The Box holds both the field and the DropdownMenu, so the menu is
                            // anchored to the field's position.
                            Box(modifier = Modifier.fillMaxWidth()) {
                                Surface(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(56.dp)
                                        .onGloballyPositioned { accountFieldWidthPx = it.size.width }
                                        .clickable(enabled = !isLoadingContactsAccounts) {
                                            // The clickable above is disabled while loading, so
                                            // the menu cannot open on a list that is about to be
                                            // replaced.
                                            accountMenuExpanded = true
                                        },
                                    shape = RoundedCornerShape(12.dp),
                                    color = Color(0xFFF8FAFC)
                                ) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(12.dp))
                                            .padding(horizontal = 14.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = selectedAccountLabel,
                                            modifier = Modifier.weight(1f),
                                            color = colorResource(R.color.gray_900),
                                            fontSize = 15.sp,
                                            fontFamily = plusJakartaSansMedium
                                        )
                                        // The right arrow turns 90 degrees to point down while the
                                        // menu is open.
                                        Icon(
                                            imageVector = Icons.Default.KeyboardArrowRight,
                                            contentDescription = null,
                                            modifier = Modifier.rotate(if (accountMenuExpanded) 90f else 0f),
                                            tint = Color(0xFF6B7280)
                                        )
                                    }
                                }

                                // Once the field has been measured, the menu matches its width.
                                // Before the first measurement it falls back to fillMaxWidth.
                                DropdownMenu(
                                    expanded = accountMenuExpanded,
                                    onDismissRequest = { accountMenuExpanded = false },
                                    modifier = if (accountFieldWidthPx > 0) {
                                        Modifier
                                            .width(accountFieldWidthDp)
                                            .background(Color.White)
                                    } else {
                                        Modifier.fillMaxWidth()
                                    }
                                ) {
                                    // Choosing an item only updates selectedContactsAccount.
                                    // Preferences change only when Salvar is pressed.
                                    syncOptions.forEach { option ->
                                        DropdownMenuItem(
                                            text = {
                                                Text(
                                                    text = option.label,
                                                    color = colorResource(R.color.gray_900),
                                                    fontSize = 14.sp,
                                                    fontFamily = plusJakartaSansMedium
                                                )
                                            },
                                            onClick = {
                                                selectedContactsAccount = option.id
                                                accountMenuExpanded = false
                                            }
                                        )
                                    }
                                }
                            }

                            // Without permission, shows the request button. With permission, a
                            // finished load that found no accounts leaves a size of 1 (only the
                            // local option) and shows the "no other options" note instead.
                            if (!hasContactsReadPermission) {
                                Spacer(modifier = Modifier.height(12.dp))
                                Text(
                                    text = "Permita contatos para carregar mais opções.",
                                    color = colorResource(R.color.gray_600),
                                    fontSize = 12.sp,
                                    fontFamily = plusJakartaSansMedium
                                )
                                Spacer(modifier = Modifier.height(10.dp))
                                PrimaryActionButton(
                                    text = "Permitir contatos",
                                    onClick = {
                                        requestContactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    fontFamily = plusJakartaSansBold,
                                    fontSize = 14.sp,
                                    height = 46.dp,
                                    cornerRadius = 12.dp
                                )
                            } else if (!isLoadingContactsAccounts && syncOptions.size == 1) {
                                Spacer(modifier = Modifier.height(12.dp))
                                Text(
                                    text = "Sem outras opções neste aparelho.",
                                    color = colorResource(R.color.gray_600),
                                    fontSize = 12.sp,
                                    fontFamily = plusJakartaSansMedium
                                )
                            }
                        }
                    }

                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = contentHorizontalPadding, vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .widthIn(max = containerMaxWidth)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Writes the current selection with apply, which commits to memory at once and
                    // to disk asynchronously, then shows a confirmation toast.
                    PrimaryActionButton(
                        text = "Salvar",
                        onClick = {
                            prefs.edit()
                                .putString(PREF_SYNC_TARGET, selectedContactsAccount)
                                .apply()
                            Toast.makeText(
                                context,
                                "Configuração salva com sucesso.",
                                Toast.LENGTH_SHORT
                            ).show()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        fontFamily = plusJakartaSansBold,
                        fontSize = 15.sp,
                        height = 54.dp,
                        cornerRadius = 16.dp
                    )
                }
            }

        }
    }
}

/**
 * Lists contact accounts on the IO dispatcher. It rechecks the permission itself, so it returns an
 * empty list rather than querying without the grant.
 */
private suspend fun queryDeviceSyncOptions(context: Context): List<SyncTargetOption> = withContext(Dispatchers.IO) {
    if (!hasContactsPermission(context)) return@withContext emptyList()

    try {
        // Keyed by the "type|name" string. The map keeps the first row seen for each account and
        // its insertion order, and the result is sorted by label afterwards.
        val options = linkedMapOf<String, SyncTargetOption>()
        val projection = arrayOf(
            ContactsContract.RawContacts.ACCOUNT_NAME,
            ContactsContract.RawContacts.ACCOUNT_TYPE
        )

        // Queries every raw contact with no filter, which returns one row per raw contact, so the
        // same account repeats many times and the dedupe key collapses the repeats.
        context.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            projection,
            null,
            null,
            null
        )?.use { cursor ->
            val accountNameIndex = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)
            // getColumnIndex returns -1 for an absent column; the checks below read null in that
            // case instead of calling getString with -1.
            val accountTypeIndex = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)
            while (cursor.moveToNext()) {
                val accountName = if (accountNameIndex >= 0) cursor.getString(accountNameIndex) else null
                val accountType = if (accountTypeIndex >= 0) cursor.getString(accountTypeIndex) else null

                // Skips rows with neither an account name nor a type, such as raw contacts that
                // belong to no account.
                if (accountName.isNullOrBlank() && accountType.isNullOrBlank()) continue
                // Drops rows whose name and type are both "default", compared case-insensitively;
                // a row with only one of them equal to "default" is kept.
                val isDefaultPlaceholder = accountName.equals("default", ignoreCase = true) &&
                    accountType.equals("default", ignoreCase = true)
                if (isDefaultPlaceholder) continue

                // Null parts become empty strings in the key. Type "com.google" with name "Work"
                // gives "com.google|Work", and a type-only row of "x.y.phone_book" gives
                // "x.y.phone_book|".
                val dedupeKey = "${accountType.orEmpty()}|${accountName.orEmpty()}"
                if (options.containsKey(dedupeKey)) continue

                val correctedType = readableAccountType(accountType)
                // Prefers the account name as the label and falls back to the readable type, so
                // "x.y.phone_book|" is labelled "phone book". The else branch skips the row when
                // neither yields text, for example a type ending in '.'.
                val label = when {
                    !accountName.isNullOrBlank() -> accountName
                    correctedType.isNotBlank() -> correctedType
                    else -> continue
                }

                options[dedupeKey] = SyncTargetOption(
                    id = dedupeKey,
                    label = label
                )
            }
        }

        // sortedBy uses String's natural order, which is case-sensitive, so labels starting with
        // capitals sort before lowercase ones.
        options.values.sortedBy { it.label }
    } catch (_: SecurityException) {
        // A permission revoked mid-query, or any other failure, ends in an empty list, so the
        // screen falls back to showing only the local option.
        emptyList()
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * Creates a new instance on every call. Code elsewhere compares options by id, never by identity.
 */
private fun localPhoneOption(): SyncTargetOption {
    return SyncTargetOption(
        id = LOCAL_PHONE_ID,
        label = "Neste Dispositivo"
    )
}

/**
 * Checks run in order and the first match wins. "com.microsoft.exchange" becomes "Outlook" because
 * "microsoft" is tested before "exchange", and any type containing "sim" anywhere becomes "SIM".
 * The fallback keeps the text after the last dot with underscores turned into spaces, so
 * "x.y.phone_book" becomes "phone book".
 */
private fun readableAccountType(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    return when {
        raw.contains("google", ignoreCase = true) -> "Google"
        raw.contains("microsoft", ignoreCase = true) -> "Outlook"
        raw.contains("outlook", ignoreCase = true) -> "Outlook"
        raw.contains("yahoo", ignoreCase = true) -> "Yahoo"
        raw.contains("samsung", ignoreCase = true) -> "Samsung"
        raw.contains("exchange", ignoreCase = true) -> "Exchange"
        raw.contains("whatsapp", ignoreCase = true) -> "WhatsApp"
        raw.contains("telegram", ignoreCase = true) -> "Telegram"
        raw.contains("sim", ignoreCase = true) -> "SIM"
        else -> raw.substringAfterLast('.').replace('_', ' ')
    }
}

/**
 * True only when READ_CONTACTS is currently granted. The screen uses it for the initial state, and
 * queryDeviceSyncOptions calls it again before each query.
 */
private fun hasContactsPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_CONTACTS
    ) == PackageManager.PERMISSION_GRANTED
}
