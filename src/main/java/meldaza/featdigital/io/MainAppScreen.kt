/*
 * Builds the signed-in dashboard: a three-page pager (home, imported contacts, plan) in a scaffold
 * with a gradient top bar and bottom navigation, with dialogs drawn over it. MainAppScreen keeps
 * all screen state as remembered MutableState holders. It passes those holders to the refresh,
 * import, join, save, delete and report helpers, which it launches on the composition's coroutine
 * scope. It then reads the holders back, so changes there recompose the pages. Each dialog is
 * composed only while its own flag is true. The page and card composables below hold no state of
 * their own beyond form fields and are driven by parameters and callbacks.
 */
package meldaza.featdigital.io

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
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
import java.util.Locale
import kotlinx.coroutines.launch
import meldaza.featdigital.io.controllers.ApiConfig
import meldaza.featdigital.io.controllers.hasContactsPermissions

private val Gray900 = Color(0xFF111827)
private val Gray500 = Color(0xFF6B7280)
private val Red500 = Color(0xFFEF4444)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainAppScreen(openUpdateModalOnStart: Boolean, incomingUpdateUrl: String, incomingLatestVersion: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bold = FontFamily(Font(R.font.plus_jakarta_sans_bold, FontWeight.Bold))
    val medium = FontFamily(Font(R.font.plus_jakarta_sans_medium, FontWeight.Medium))
    // The token is read once when the screen enters composition; a token written to the
    // preferences later is not seen by this screen.
    val token = remember {
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("token_user", "").orEmpty()
    }

    // Dashboard state, passed as a whole to the refresh functions, which fill it in place.
    val toastState = remember { mutableStateOf(ToastState()) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val isLoadingFaqs = remember { mutableStateOf(true) }
    val appFaqs = remember { mutableStateOf(emptyList<AppFaqItem>()) }
    val isLoadingAgendaContacts = remember { mutableStateOf(true) }
    val importedAgendaContacts = remember { mutableStateOf(emptyList<AgendaMarkedContact>()) }
    val userName = remember { mutableStateOf("") }
    val userNumber = remember { mutableStateOf("") }
    // These defaults are shown until the first refresh fills them in.
    val syncStatus = remember { mutableStateOf(SyncStatus(isBatchOpen = false, isInList = false, userBatchStatus = "")) }
    // With the defaults, PlanPage shows "..." for the name, "Gratuito" for the price, "Até 0"
    // contacts and "-" for the validity.
    val userPlanId = remember { mutableIntStateOf(0) }
    val userPlan = remember { mutableStateOf("") }
    val userPlanPrice = remember { mutableStateOf(0.0) }
    val userPlanMaxContacts = remember { mutableStateOf(0) }
    val userPlanExpiration = remember { mutableStateOf("") }
    val userPlanIsActive = remember { mutableStateOf(false) }

    // Modal and action state.
    val isJoining = remember { mutableStateOf(false) }
    val showEditProfileModal = remember { mutableStateOf(false) }
    val isSavingProfile = remember { mutableStateOf(false) }
    // The dialog needs both the target and the flag; closing it lowers only the flag, and the old
    // target stays until onDelete sets a new one.
    val deleteTargetContact = remember { mutableStateOf<AgendaMarkedContact?>(null) }
    val showDeleteContactConfirmModal = remember { mutableStateOf(false) }
    val isDeletingContact = remember { mutableStateOf(false) }
    // Only this composable writes it, through onReport, and it is not handed to any helper, so it
    // is read by delegation.
    var reportTargetContact by remember { mutableStateOf<AgendaMarkedContact?>(null) }
    val showContactReportModal = remember { mutableStateOf(false) }
    val isSubmittingContactReport = remember { mutableStateOf(false) }
    // remember has no key, so only the first openUpdateModalOnStart counts; a different value on a
    // later recomposition does not reopen the modal.
    var showUpdateModal by remember { mutableStateOf(openUpdateModalOnStart) }
    val importStatus = remember { mutableStateOf(ImportRuntimeStatus()) }
    // This cached flag is re-read only in the two permission launcher callbacks; onSyncClick
    // checks the permission directly instead.
    var hasContactsPermission by remember { mutableStateOf(hasContactsPermissions(context)) }
    // Three pages, matching the three navigation items and the when branches 0, 1 and else.
    val pagerState = rememberPagerState(pageCount = { 3 })

    // The same call runs on first composition, on pull-to-refresh and after every import, so all
    // three paths reload the same set of holders.
    suspend fun refresh() = refreshDashboard(
        token, context, isRefreshing, isLoading, isLoadingFaqs, appFaqs, isLoadingAgendaContacts,
        importedAgendaContacts, userName, userNumber, syncStatus, userPlanId, userPlan, userPlanPrice,
        userPlanMaxContacts, userPlanExpiration, userPlanIsActive
    )

    // The first matching condition picks the toast, so an errorMessage hides any counts. For
    // example, imported 40 with planLimitReached and planLimitRemaining 10 gives "…40 contatos
    // importados e 10 ficaram de fora…".
    fun startImport() = scope.launch {
        val result = runImportContacts(context, token, importStatus)
        val (message, type) = when {
            result.errorMessage != null -> "Não foi possível buscar os contatos. Tente novamente." to ToastType.ERROR
            result.planLimitReached -> "Limite do seu plano atingido: ${result.imported} contatos importados e " +
                "${result.planLimitRemaining} ficaram de fora. Faça upgrade para importar todos." to ToastType.INFO
            result.cancelled -> "Importação cancelada. ${result.imported} contatos importados." to ToastType.INFO
            result.failed > 0 -> "${result.imported} contatos importados, ${result.failed} com falha." to ToastType.INFO
            else -> "${result.imported} contatos importados com sucesso!" to ToastType.SUCCESS
        }
        showToast(scope, toastState, message, type)
        // refresh is awaited in the same coroutine after the toast call, so the dashboard and
        // contact list reload only once the import has finished.
        refresh()
    }

    // Read and write access are requested together; the callbacks re-check the grant with
    // hasContactsPermissions rather than reading the result map.
    val contactsPermissions = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
    // This launcher is used from the Contacts page and only reloads data after the answer; it
    // never starts an import.
    val firstContactsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasContactsPermission = hasContactsPermissions(context)
        scope.launch {
            contactsLauncherFirstRefresh(
                token, context, isLoadingFaqs, appFaqs, isLoadingAgendaContacts, importedAgendaContacts, userName,
                userNumber, syncStatus, userPlanId, userPlan, userPlanPrice, userPlanMaxContacts, userPlanExpiration,
                userPlanIsActive
            )
        }
    }
    // This launcher is used when the sync card needs an import; after the reload it imports or
    // shows an error toast.
    val secondContactsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasContactsPermission = hasContactsPermissions(context)
        scope.launch {
            contactsLauncherSecondRefresh(
                token, context, isLoadingFaqs, appFaqs, isLoadingAgendaContacts, importedAgendaContacts, userName,
                userNumber, syncStatus, userPlanId, userPlan, userPlanPrice, userPlanMaxContacts, userPlanExpiration,
                userPlanIsActive
            )
            // This reads the flag set just before the coroutine was launched, so the import
            // depends on the answer the user just gave.
            if (hasContactsPermission) startImport()
            else showToast(scope, toastState, "Permita o acesso aos contatos para importar.", ToastType.ERROR)
        }
    }
    // The plans page returns here with its result ignored; the reload helper also receives
    // isLoading, which the permission reloads do not.
    val plansLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        scope.launch {
            runPlansLauncher(
                isLoading, token, context, isLoadingFaqs, appFaqs, isLoadingAgendaContacts, importedAgendaContacts,
                userName, userNumber, syncStatus, userPlanId, userPlan, userPlanPrice, userPlanMaxContacts,
                userPlanExpiration, userPlanIsActive
            )
        }
    }

    // The Unit key makes this load run once, when the screen enters composition, and not on
    // recompositions.
    LaunchedEffect(Unit) { refresh() }

    // The import path needs all three conditions. For example, isInList true with "released" but
    // isImportDone true goes to the join path instead.
    val onSyncClick: () -> Unit = {
        val status = syncStatus.value
        if (status.isInList && status.userBatchStatus == "released" && !status.isImportDone) {
            if (hasContactsPermissions(context)) startImport() else secondContactsLauncher.launch(contactsPermissions)
        } else {
            scope.launch {
                runJoinList(
                    token, isJoining, scope, toastState, context, isLoadingFaqs, appFaqs, isLoadingAgendaContacts,
                    importedAgendaContacts, userName, userNumber, syncStatus, userPlanId, userPlan, userPlanPrice,
                    userPlanMaxContacts, userPlanExpiration, userPlanIsActive
                )
            }
        }
    }

    // The Box lets the toast, composed after the Scaffold, draw on top of the bars and the pager.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = Color(0xFFF2F2F2),
            topBar = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(bottomStart = 32.dp, bottomEnd = 32.dp))
                        .background(Brush.verticalGradient(listOf(colorResource(R.color.emerald_500), Color(0xFF0D9488))))
                        .statusBarsPadding()
                        .padding(start = 24.dp, top = 16.dp, end = 12.dp, bottom = 24.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) takes the free width, pushing the menu button to the end of the
                    // row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("MeldaZa", color = Color.White, fontSize = 22.sp, fontFamily = bold)
                        Text("Visualizações para seu Status", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, fontFamily = medium)
                    }
                    IconButton(onClick = { context.startActivity(Intent(context, MenuActivity::class.java)) }, modifier = Modifier.width(56.dp)) {
                        Icon(painterResource(R.drawable.ic_settings), "Menu", modifier = Modifier.size(50.dp, 24.dp), tint = Color.White)
                    }
                }
            },
            bottomBar = {
                NavigationBar(containerColor = Color.White) {
                    // The list index of each entry must equal its pager page, because selected
                    // compares it with pagerState.currentPage.
                    listOf(
                        Triple("Início", R.drawable.ic_home, ::scrollPagerToPage0),
                        Triple("Contatos", R.drawable.ic_user_circle, ::scrollPagerToPage1),
                        Triple("Plano", R.drawable.ic_crown, ::scrollPagerToPage2)
                    ).forEachIndexed { index, (label, icon, scrollTo) ->
                        NavigationBarItem(
                            selected = pagerState.currentPage == index,
                            onClick = { scope.launch { scrollTo(pagerState) } },
                            icon = { Icon(painterResource(icon), null, modifier = Modifier.size(22.dp)) },
                            label = { Text(label, fontFamily = medium, fontSize = 12.sp) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = colorResource(R.color.emerald_500),
                                selectedTextColor = colorResource(R.color.emerald_500),
                                indicatorColor = Color(0xFFECFDF5)
                            )
                        )
                    }
                }
            }
        ) { innerPadding ->
            PullToRefreshBox(
                isRefreshing = isRefreshing.value,
                onRefresh = { scope.launch { refresh() } },
                modifier = Modifier.fillMaxSize().padding(innerPadding)
            ) {
                // Each page builds its own scroll column, so the scroll position belongs to that
                // page.
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        when (page) {
                            0 -> HomePage(
                                bold, medium, userName.value, userNumber.value, syncStatus.value, isLoading.value,
                                isJoining.value || importStatus.value.running, isLoadingFaqs.value, appFaqs.value,
                                onEditProfile = { showEditProfileModal.value = true },
                                onSyncClick = onSyncClick
                            )
                            1 -> ContactsPage(
                                bold, medium, hasContactsPermission, isLoadingAgendaContacts.value, importedAgendaContacts.value,
                                onAskPermission = { firstContactsLauncher.launch(contactsPermissions) },
                                onDelete = {
                                    deleteTargetContact.value = it
                                    showDeleteContactConfirmModal.value = true
                                },
                                onReport = {
                                    reportTargetContact = it
                                    showContactReportModal.value = true
                                }
                            )
                            else -> PlanPage(
                                bold, medium, userPlan.value, userPlanPrice.value, userPlanMaxContacts.value,
                                userPlanExpiration.value, userPlanIsActive.value
                            ) {
                                // The plans site opens inside AuthActivity, and its return
                                // triggers plansLauncher's reload.
                                plansLauncher.launch(
                                    Intent(context, AuthActivity::class.java)
                                        .putExtra(AuthActivity.EXTRA_URL, ApiConfig.BASE_SITE_URL + "plans")
                                )
                            }
                        }
                    }
                }
            }
        }
        AnimatedToast(state = toastState.value, titleFont = bold, bodyFont = medium)
    }

    // The dialog reads the name and number current at the moment it opens, and gets the toast
    // state as a plain value, not the holder.
    if (showEditProfileModal.value) {
        EditProfileModal(
            initialName = userName.value,
            initialNumber = userNumber.value,
            onDismiss = { showEditProfileModal.value = false },
            onSave = { newName, newNumber ->
                scope.launch {
                    // The helper receives the modal flag and the saving flag along with every
                    // dashboard holder.
                    runSaveProfile(
                        token, newName, newNumber, isSavingProfile, showEditProfileModal, scope, toastState, context,
                        isLoadingFaqs, appFaqs, isLoadingAgendaContacts, importedAgendaContacts, userName, userNumber,
                        syncStatus, userPlanId, userPlan, userPlanPrice, userPlanMaxContacts, userPlanExpiration,
                        userPlanIsActive
                    )
                }
            },
            fontBold = bold,
            fontMedium = medium,
            isLoading = isSavingProfile.value,
            toastState = toastState.value
        )
    }

    // State.value cannot be smart-cast, so the target is copied to a local val before its null
    // check.
    val contactToDelete = deleteTargetContact.value
    if (showDeleteContactConfirmModal.value && contactToDelete != null) {
        ModalCard(R.drawable.ic_trash, Red500, "Excluir contato?", "${contactToDelete.name} será removido da sua agenda.", bold, medium) {
            PrimaryActionButton(
                text = "Excluir",
                onClick = {
                    scope.launch {
                        deleteSelectedContact(
                            context, token, deleteTargetContact, isDeletingContact, importedAgendaContacts,
                            showDeleteContactConfirmModal, scope, toastState
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                fontFamily = bold,
                isLoading = isDeletingContact.value
            )
            // Cancel lowers only the flag; the contact stays in deleteTargetContact.
            TextButton(onClick = { showDeleteContactConfirmModal.value = false }) {
                Text("Cancelar", color = Gray500, fontFamily = bold)
            }
        }
    }

    // A delegated var cannot be smart-cast either, hence the same local copy.
    val contactToReport = reportTargetContact
    if (showContactReportModal.value && contactToReport != null) {
        ContactReportModal(
            contact = contactToReport,
            bold = bold,
            medium = medium,
            isSubmitting = isSubmittingContactReport.value,
            onDismiss = { showContactReportModal.value = false }
        ) { number, reportType, description ->
            scope.launch {
                submitContactReport(
                    token, number, reportType, description, isSubmittingContactReport, showContactReportModal,
                    scope, toastState
                )
            }
        }
    }

    // The import dialog has no dismiss path of its own and stays up while importStatus.running is
    // true.
    if (importStatus.value.running) {
        val status = importStatus.value
        ModalCard(
            R.drawable.ic_import, colorResource(R.color.emerald_500), "Importando contatos",
            "${status.processed} de ${status.total} contatos" + if (status.message.isNotBlank()) "\n${status.message}" else "",
            bold, medium
        ) {
            // With total 0 the bar shows 0 instead of dividing by zero; 12 of 50 gives 0.24.
            LinearProgressIndicator(
                progress = { if (status.total > 0) status.processed.toFloat() / status.total else 0f },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                color = colorResource(R.color.emerald_500)
            )
            TextButton(
                onClick = { importStatus.value = importStatus.value.copy(cancelled = true, message = "Cancelando...") },
                enabled = !status.cancelled
            ) {
                Text("Cancelar importação", color = Red500, fontFamily = bold)
            }
        }
    }

    // "Agora não" clears a flag held in remember, so the modal stays closed only while this screen
    // stays in composition.
    if (showUpdateModal) {
        ModalCard(
            R.drawable.ic_sync, colorResource(R.color.emerald_500), "Nova versão disponível",
            "A versão $incomingLatestVersion do MeldaZa já está disponível. Atualize para continuar usando o app.",
            bold, medium
        ) {
            PrimaryActionButton(
                text = "Atualizar agora",
                onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(incomingUpdateUrl))) },
                modifier = Modifier.fillMaxWidth(),
                fontFamily = bold
            )
            TextButton(onClick = { showUpdateModal = false }) {
                Text("Agora não", color = Gray500, fontFamily = bold)
            }
        }
    }
}

/**
 * Draws the home page: a profile card, the sync card, a link to the participants screen and the
 * FAQ cards.
 */
@Composable
private fun HomePage(
    bold: FontFamily, medium: FontFamily, userName: String, userNumber: String, syncStatus: SyncStatus,
    isLoading: Boolean, isBusy: Boolean, isLoadingFaqs: Boolean, appFaqs: List<AppFaqItem>,
    onEditProfile: () -> Unit, onSyncClick: () -> Unit
) {
    val context = LocalContext.current
    WhiteCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconCircle(R.drawable.ic_user_circle, colorResource(R.color.emerald_500))
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(userName.ifBlank { "..." }, color = Gray900, fontSize = 17.sp, fontFamily = bold)
                // Shown as "+55 (11) 91234-5678", the way the edit modal masks the number.
                val digits = userNumber.filter(Char::isDigit)
                // Only a number starting with 55 and with more digits after it is masked; any
                // other number, and "55" alone, is shown as bare digits.
                Text(
                    if (digits.startsWith("55") && digits.length > 2) "+55 " + formatEditNumber(digits.substring(2)) else digits,
                    color = Gray500, fontSize = 13.sp, fontFamily = medium
                )
            }
            IconButton(onClick = onEditProfile, modifier = Modifier.width(60.dp)) {
                Icon(painterResource(R.drawable.ic_edit), "Editar perfil", modifier = Modifier.size(54.dp, 24.dp), tint = Gray500)
            }
        }
    }
    // isBusy is passed as isJoining, so an import in progress also marks the sync card as busy.
    SyncCard(bold = bold, medium = medium, status = syncStatus, isLoading = isLoading, isJoining = isBusy, onJoinClick = onSyncClick)
    WhiteCard(onClick = { context.startActivity(Intent(context, ParticipantsActivity::class.java)) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconCircle(R.drawable.ic_person_add, Color(0xFF7C3AED))
            Spacer(Modifier.width(14.dp))
            Text("Ver participantes da lista", color = Gray900, fontSize = 15.sp, fontFamily = bold)
        }
    }
    Text("Perguntas frequentes", color = Gray900, fontSize = 17.sp, fontFamily = bold)
    // The shimmer is drawn in addition to the FAQ list, not instead of it.
    if (isLoadingFaqs) {
        Box(Modifier.fillMaxWidth().height(80.dp).clip(RoundedCornerShape(24.dp)).shimmerEffect())
    }
    appFaqs.forEach { faq ->
        WhiteCard {
            Text(faq.title, color = Gray900, fontSize = 15.sp, fontFamily = bold)
            Text(faq.description, color = Gray500, fontSize = 13.sp, fontFamily = medium, modifier = Modifier.padding(top = 6.dp))
            // The video link appears only for FAQs whose youtubeUrl is not null.
            faq.youtubeUrl?.let { url ->
                Text(
                    "▶ Assistir vídeo",
                    color = colorResource(R.color.emerald_500),
                    fontSize = 13.sp,
                    fontFamily = bold,
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                )
            }
        }
    }
}

/**
 * Draws the contacts page. The when shows at most one placeholder, checked in this order: no
 * permission, still loading, empty list.
 */
@Composable
private fun ContactsPage(
    bold: FontFamily, medium: FontFamily, hasPermission: Boolean, isLoading: Boolean, contacts: List<AgendaMarkedContact>,
    onAskPermission: () -> Unit, onDelete: (AgendaMarkedContact) -> Unit, onReport: (AgendaMarkedContact) -> Unit
) {
    Text("Contatos importados", color = Gray900, fontSize = 17.sp, fontFamily = bold)
    when {
        !hasPermission -> WhiteCard {
            Text(
                "Permita o acesso aos contatos para ver e importar os contatos da lista.",
                color = Gray500, fontSize = 14.sp, fontFamily = medium, modifier = Modifier.padding(bottom = 16.dp)
            )
            PrimaryActionButton(text = "Permitir acesso", onClick = onAskPermission, modifier = Modifier.fillMaxWidth(), fontFamily = bold)
        }
        isLoading -> Box(Modifier.fillMaxWidth().height(80.dp).clip(RoundedCornerShape(24.dp)).shimmerEffect())
        contacts.isEmpty() -> Text("Nenhum contato importado ainda.", color = Gray500, fontSize = 14.sp, fontFamily = medium)
    }
    // The rows follow the same order of checks: no rows without permission or while loading, and
    // none for an empty list.
    if (hasPermission && !isLoading) contacts.forEach { contact ->
        WhiteCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(contact.name, color = Gray900, fontSize = 15.sp, fontFamily = bold)
                    Text(contact.number, color = Gray500, fontSize = 13.sp, fontFamily = medium)
                }
                IconButton(onClick = { onReport(contact) }, modifier = Modifier.width(80.dp)) {
                    Icon(painterResource(R.drawable.ic_flag), "Denunciar", modifier = Modifier.size(78.dp, 22.dp), tint = Color(0xFFF59E0B))
                }
                IconButton(onClick = { onDelete(contact) }, modifier = Modifier.width(57.dp)) {
                    Icon(painterResource(R.drawable.ic_trash), "Excluir", modifier = Modifier.size(55.dp, 22.dp), tint = Red500)
                }
            }
        }
    }
}

/**
 * Draws the plan card and the button that opens the plans site.
 */
@Composable
private fun PlanPage(
    bold: FontFamily, medium: FontFamily, planName: String, price: Double, maxContacts: Int, expiration: String,
    isActive: Boolean, onOpenPlans: () -> Unit
) {
    WhiteCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconCircle(R.drawable.ic_crown, Color(0xFFF59E0B))
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(planName.ifBlank { "..." }, color = Gray900, fontSize = 18.sp, fontFamily = bold)
                // With the pt-BR locale, 19.9 gives "R$ 19,90"; zero or a negative price shows
                // "Gratuito".
                Text(
                    if (price > 0) String.format(Locale("pt", "BR"), "R$ %.2f", price) else "Gratuito",
                    color = Gray500, fontSize = 14.sp, fontFamily = medium
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        listOf(
            "Contatos por lista" to "Até $maxContacts",
            "Validade" to expiration.ifBlank { "-" },
            "Situação" to if (isActive) "Ativo" else "Inativo"
        ).forEach { (label, value) ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Text(label, color = Gray500, fontSize = 14.sp, fontFamily = medium, modifier = Modifier.weight(1f))
                Text(value, color = Gray900, fontSize = 14.sp, fontFamily = bold)
            }
        }
    }
    PrimaryActionButton(text = "Ver planos", onClick = onOpenPlans, modifier = Modifier.fillMaxWidth(), fontFamily = bold)
}

/** Checks the report form; an empty description is refused before any request is made. */
private fun validateContactReport(number: String, description: String): ReportValidationResultMain {
    // Only digits count, so "(11) 9123-456", with 9 digits, fails. The two checks are independent,
    // so both fields can show an error at once.
    val numberError = if (number.filter(Char::isDigit).length < 10) "Informe um número válido." else null
    val descriptionError = if (description.isBlank()) "Descreva o motivo da denúncia." else null
    return ReportValidationResultMain(numberError == null && descriptionError == null, numberError, descriptionError)
}

@Composable
private fun ContactReportModal(
    contact: AgendaMarkedContact, bold: FontFamily, medium: FontFamily, isSubmitting: Boolean,
    onDismiss: () -> Unit, onSubmit: (String, String, String) -> Unit
) {
    // The fields start from the contact. The modal leaves composition when hidden, so each opening
    // starts fresh.
    var number by remember { mutableStateOf(contact.number) }
    var reportType by remember { mutableStateOf("spam") }
    var description by remember { mutableStateOf("") }
    // Validation starts as valid, so no error shows until the first submit.
    var validation by remember { mutableStateOf(ReportValidationResultMain(true, null, null)) }
    ModalCard(R.drawable.ic_flag, Color(0xFFF59E0B), "Denunciar contato", "Conte o que aconteceu com ${contact.name}.", bold, medium) {
        OutlinedTextField(
            value = number,
            onValueChange = { number = it },
            label = { Text("Número", fontFamily = medium) },
            isError = validation.numberError != null,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        validation.numberError?.let { Text(it, color = Red500, fontSize = 12.sp, fontFamily = medium, modifier = Modifier.fillMaxWidth()) }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first value of each pair is sent as the report type, and the second is the label
            // shown on the chip.
            listOf("spam" to "Spam", "fake" to "Falso", "abuse" to "Abuso").forEach { (value, label) ->
                val selected = reportType == value
                Text(
                    label,
                    color = if (selected) Color.White else Gray500,
                    fontSize = 13.sp,
                    fontFamily = bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) colorResource(R.color.emerald_500) else Color(0xFFF3F4F6))
                        .clickable { reportType = value }
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                )
            }
        }
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { Text("Descrição", fontFamily = medium) },
            isError = validation.descriptionError != null,
            minLines = 3,
            modifier = Modifier.fillMaxWidth()
        )
        validation.descriptionError?.let { Text(it, color = Red500, fontSize = 12.sp, fontFamily = medium, modifier = Modifier.fillMaxWidth()) }
        Spacer(Modifier.height(16.dp))
        // Each press re-validates. The number is sent as digits only and the description trimmed,
        // so "+55 (11) 91234-5678" is sent as "5511912345678".
        PrimaryActionButton(
            text = "Enviar denúncia",
            onClick = {
                validation = validateContactReport(number, description)
                if (validation.isValid) onSubmit(number.filter(Char::isDigit), reportType, description.trim())
            },
            modifier = Modifier.fillMaxWidth(),
            fontFamily = bold,
            isLoading = isSubmitting
        )
        TextButton(onClick = onDismiss) { Text("Cancelar", color = Gray500, fontFamily = bold) }
    }
}

/** Dialog card shared by the screen's modals: icon, title, text, then the given buttons. */
@Composable
private fun ModalCard(
    icon: Int, tint: Color, title: String, text: String, bold: FontFamily, medium: FontFamily,
    content: @Composable ColumnScope.() -> Unit
) {
    // The dismiss callback is empty and outside taps are off, so back and outside taps leave the
    // dialog open; only its buttons close it.
    Dialog(onDismissRequest = { }, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(24.dp),
            color = Color.White
        ) {
            // The column scrolls, so long content such as the report form still fits on short
            // screens.
            Column(
                modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                IconCircle(icon, tint)
                Text(title, color = Gray900, fontSize = 20.sp, fontFamily = bold, modifier = Modifier.padding(top = 16.dp))
                Text(
                    text, color = Gray500, fontSize = 14.sp, fontFamily = medium, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp, bottom = 24.dp)
                )
                content()
            }
        }
    }
}

/**
 * Draws the rounded white card with a soft shadow used across the pages; it becomes clickable only
 * when onClick is given.
 */
@Composable
private fun WhiteCard(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(8.dp, RoundedCornerShape(24.dp), ambientColor = Color(0x08000000), spotColor = Color(0x14000000))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(24.dp),
        color = Color.White
    ) {
        Column(modifier = Modifier.padding(20.dp), content = content)
    }
}

/**
 * The circle is the tint at 10% alpha, with the icon drawn in the full tint.
 */
@Composable
private fun IconCircle(icon: Int, tint: Color) {
    Box(
        modifier = Modifier.size(52.dp).clip(CircleShape).background(tint.copy(alpha = 0.1f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(painterResource(icon), null, modifier = Modifier.size(26.dp), tint = tint)
    }
}
