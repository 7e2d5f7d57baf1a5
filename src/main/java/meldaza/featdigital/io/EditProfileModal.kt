/*
 * Shows a dialog for editing a display name and a Brazilian WhatsApp number. Edits live in local
 * Compose state and are checked only when the save button is tapped. The incoming number is
 * reduced to digits without a leading 55. The field keeps at most 11 digits and shows them through
 * PhoneVisualTransformation, while "+55" is drawn as a fixed label beside it. A valid save hands
 * the name and "55" plus the digits to onSave. Cancel, back and outside taps all go to onDismiss.
 * formatEditNumber builds a "(DD) NNNNN-NNNN" style string from a digit string.
 */
package meldaza.featdigital.io

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex

/**
 * The caller owns the loading flag and the dialog's visibility: nothing here closes the dialog
 * after onSave. isLoading disables the save box and swaps its label for a spinner, and toastState
 * is only passed on to AnimatedToast.
 */
@Composable
fun EditProfileModal(
    initialName: String,
    initialNumber: String,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
    fontBold: FontFamily,
    fontMedium: FontFamily,
    isLoading: Boolean,
    toastState: ToastState,
) {
    val configuration = LocalConfiguration.current
    // Screens narrower than 360dp get tighter side insets, less vertical padding and slightly
    // smaller header fonts.
    val isSmall = configuration.screenWidthDp < 360
    val horizontalInset = if (isSmall) 18.dp else 24.dp

    // Mantém só os dígitos do número e remove o DDI 55, se houver
    val initialRaw = initialNumber.replace("[^0-9]".toRegex(), "").let {
        // Example: "+55 (11) 98765-4321" becomes "5511987654321" and then "11987654321", matching
        // the 11 digits the field accepts. The length check keeps a bare "55" as it is.
        if (it.startsWith("55") && it.length > 2) it.substring(2) else it
    }

    // These remember calls have no keys, so each value is taken once when the dialog enters
    // composition. A later change to initialName or initialNumber does not reset what the user is
    // editing.
    var name by remember { mutableStateOf(initialName) }
    var number by remember { mutableStateOf(initialRaw) }
    // Both error texts are set and cleared only by validate, so a message stays visible while the
    // user types until the next save attempt.
    var nameError by remember { mutableStateOf<String?>(null) }
    var phoneError by remember { mutableStateOf<String?>(null) }
    // Follows the name field's focus and drives the floating tips card.
    var isTipVisible by remember { mutableStateOf(false) }

    // Turning off the platform default width lets the Surface below choose the width: full width
    // minus 16dp on each side, capped at 560dp.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(28.dp),
            color = Color.White
        ) {
            // The scroll keeps the buttons reachable on short screens or when the keyboard takes
            // space.
            Column(
                modifier = Modifier
                    .padding(horizontal = horizontalInset, vertical = if (isSmall) 24.dp else 32.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Header
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // RoundedCornerShape(50) is a percentage, so the 64dp badge is a circle behind
                    // the icon content.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = colorResource(R.color.emerald_500).copy(alpha = 0.1f),
                        modifier = Modifier.size(64.dp),
                        content = EditProfileModalComposables.editIcon
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("Editar Perfil", color = colorResource(R.color.gray_900), fontSize = if (isSmall) 20.sp else 22.sp, fontFamily = fontBold, textAlign = TextAlign.Center)
                    Text("Atualize suas informações para que outros membros possam te identificar.", modifier = Modifier.padding(top = 8.dp), color = colorResource(R.color.gray_600), fontSize = if (isSmall) 13.sp else 14.sp, fontFamily = fontMedium, textAlign = TextAlign.Center)
                }

                // Gap between the header and the name field.
                Spacer(Modifier.height(32.dp))
   
                // Campo Nome
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Nome de exibição", color = colorResource(R.color.gray_900), fontSize = 14.sp, fontFamily = fontBold)
                    Spacer(Modifier.height(8.dp))
                    // zIndex(1f) draws this Box, including the tips card that hangs below it,
                    // above the later WhatsApp field and button.
                    Box(modifier = Modifier.zIndex(1f)) {
                        // An edit that would make the name longer than 16 characters is dropped
                        // whole, so a long paste leaves the old text. This matches the upper bound
                        // in validate.
                        OutlinedTextField(
                            value = name,
                            onValueChange = { if (it.length <= 16) name = it },
                            modifier = Modifier.fillMaxWidth().onFocusChanged { isTipVisible = it.isFocused },
                            textStyle = TextStyle(color = colorResource(R.color.gray_900), fontSize = 16.sp, fontFamily = fontMedium),
                            placeholder = { Text("Ex: Maria Silva", color = Color(0xFF9CA3AF), fontFamily = fontMedium) },
                            isError = nameError != null,
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = Color(0xFFF8FAFC),
                                unfocusedContainerColor = Color(0xFFF8FAFC),
                                focusedBorderColor = colorResource(R.color.emerald_500),
                                unfocusedBorderColor = Color(0xFFE2E8F0),
                                cursorColor = colorResource(R.color.emerald_500)
                            )
                        )
                        // Dica flutuante abaixo do campo, sem ocupar espaço no layout
                        Layout(
                            content = {
                                androidx.compose.animation.AnimatedVisibility(
                                    visible = isTipVisible,
                                    enter = fadeIn() + slideInVertically { it / 4 },
                                    exit = fadeOut() + slideOutVertically { it / 4 }
                                ) {
                                    // Card content: a titled list of naming rules and two styled
                                    // examples. It is purely informative and has no click
                                    // handling.
                                    Surface(
                                        shape = RoundedCornerShape(12.dp),
                                        color = Color.White,
                                        shadowElevation = 8.dp,
                                        border = BorderStroke(1.dp, Color(0xFFE5E7EB))
                                    ) {
                                        Column(modifier = Modifier.padding(12.dp)) {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Icon(painterResource(R.drawable.ic_help), contentDescription = null, modifier = Modifier.size(24.dp), tint = colorResource(R.color.emerald_500))
                                                Spacer(Modifier.width(6.dp))
                                                Text("Dicas para o nome", color = Color(0xFF111827), fontSize = 14.sp, fontFamily = fontBold)
                                            }
                                            Spacer(Modifier.height(6.dp))
                                            Text("• Use um nome simples e claro", color = Color(0xFF4B5563), fontSize = 13.sp, fontFamily = fontMedium)
                                            Text("• Sem emojis ou símbolos especiais", color = Color(0xFF4B5563), fontSize = 13.sp, fontFamily = fontMedium)
                                            // These limits restate the length range checked by the
                                            // regex in validate.
                                            Text("• Mínimo 3 e máximo 16 caracteres", color = Color(0xFF4B5563), fontSize = 13.sp, fontFamily = fontMedium)
                                            Spacer(Modifier.height(8.dp))
                                            Text("Exemplos:", color = Color(0xFF374151), fontSize = 12.sp, fontFamily = fontBold)
                                            Text(buildAnnotatedString {
                                                append("Pessoa: ")
                                                withStyle(SpanStyle(color = colorResource(R.color.emerald_500), fontWeight = FontWeight.Bold)) {
                                                    append("Maria Silva")
                                                }
                                            }, color = Color(0xFF6B7280), fontSize = 12.sp, fontFamily = fontMedium)
                                            Text(buildAnnotatedString {
                                                append("Loja: ")
                                                withStyle(SpanStyle(color = colorResource(R.color.emerald_500), fontWeight = FontWeight.Bold)) {
                                                    append("Loja Fast Roupas")
                                                }
                                            }, color = Color(0xFF6B7280), fontSize = 12.sp, fontFamily = fontMedium)
                                        }
                                    }
                                }
                            }
                        ) { measurables, constraints ->
                            val placeables = measurables.map { it.measure(constraints) }
                            // Reporting a height of 0 means the card adds no height to the column.
                            // The card is placed 60dp down, just under the text field, so it
                            // overlaps whatever follows instead of pushing it down. The card is
                            // measured with the parent's constraints, so it can be as wide as the
                            // field.
                            layout(constraints.maxWidth, 0) {
                                placeables.forEach { it.place(0, 60.dp.roundToPx()) }
                            }
                        }
                    }
                    // Shown only after a failed save attempt has set nameError.
                    if (nameError != null) {
                        Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Icon(painterResource(R.drawable.ic_close_circle), contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFFEF4444))
                            Spacer(Modifier.width(4.dp))
                            Text(nameError!!, color = Color(0xFFEF4444), fontSize = 12.sp, fontFamily = fontMedium)
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))

                // Campo WhatsApp
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Seu WhatsApp", color = colorResource(R.color.gray_900), fontSize = 14.sp, fontFamily = fontBold)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The "+55" box is only a label: it is not part of the number state, and
                        // onSave adds "55" itself. Its 56dp height and left-only rounding line it
                        // up with the text field's right-only rounding.
                        Surface(
                            modifier = Modifier.height(56.dp),
                            shape = RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp),
                            color = Color(0xFFF8FAFC),
                            border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                        ) {
                            Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                Text("+55", color = Color(0xFF111827), fontSize = 16.sp, fontFamily = fontMedium)
                            }
                        }
                        // Each edit is reduced to digits and accepted only if 11 or fewer remain,
                        // otherwise ignored whole. For example, pasting "(11) 98765-4321" stores
                        // "11987654321", while a 12-digit paste leaves the field unchanged. The
                        // visual transformation only changes what is shown; state always holds raw
                        // digits.
                        OutlinedTextField(
                            value = number,
                            onValueChange = { if (it.filter { c -> c.isDigit() }.length <= 11) number = it.filter { c -> c.isDigit() } },
                            modifier = Modifier.fillMaxWidth().height(56.dp),
                            textStyle = TextStyle(color = colorResource(R.color.gray_900), fontSize = 16.sp, fontFamily = fontMedium),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            visualTransformation = PhoneVisualTransformation(),
                            placeholder = { Text("(00) 00000-0000", color = Color(0xFF9CA3AF), fontFamily = fontMedium) },
                            isError = phoneError != null,
                            singleLine = true,
                            shape = RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = Color(0xFFF8FAFC),
                                unfocusedContainerColor = Color(0xFFF8FAFC),
                                focusedBorderColor = colorResource(R.color.emerald_500),
                                unfocusedBorderColor = Color(0xFFE2E8F0),
                                cursorColor = colorResource(R.color.emerald_500)
                            )
                        )
                    }
                    if (phoneError != null) {
                        Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Icon(painterResource(R.drawable.ic_close_circle), contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFFEF4444))
                            Spacer(Modifier.width(4.dp))
                            Text(phoneError!!, color = Color(0xFFEF4444), fontSize = 12.sp, fontFamily = fontMedium)
                        }
                    }
                }

                Spacer(Modifier.height(32.dp))
   
                // Botão Salvar
                fun validate(): Boolean {
                    // A blank name gets its own message before the pattern check. Otherwise the
                    // name must be 3 to 16 characters from ASCII letters, digits, spaces and the
                    // À–ÿ range.
                    val isNameValid = if (name.isBlank()) {
                        nameError = "Por favor, insira o nome do seu contato."
                        false
                    } else if (Regex("^[a-zA-Z0-9À-ÿ ]{3,16}$").matches(name)) {
                        nameError = null
                        true
                    } else {
                        nameError = "Nome inválido (3-16 caracteres, sem símbolos)."
                        false
                    }
                    // Counts only digits. For example, "11987654321" gives 11 and passes, while
                    // "1198765432" gives 10 and fails.
                    val phoneDigits = number.replace("[^0-9]".toRegex(), "").length
                    // The phone check runs even when the name already failed, so its message
                    // updates too. Example: name "Jo" with a valid phone clears phoneError but
                    // returns false because isNameValid is false.
                    return if (phoneDigits != 11) {
                        phoneError = "Por favor, insira o número do seu WhatsApp (11 dígitos)."
                        false
                    } else {
                        phoneError = null
                        isNameValid
                    }
                }
   
                // Custom save button. The shadow comes before the clip so the shadow is not cut
                // off. drawBehind follows background in the chain, so the two white highlight
                // gradients paint over the green gradient but under the label or spinner.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .shadow(
                            elevation = 4.dp,
                            shape = RoundedCornerShape(16.dp),
                            ambientColor = Color(0x14080808),
                            spotColor = Color(0x33080808)
                        )
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.horizontalGradient(
                                listOf(colorResource(R.color.emerald_500), Color(0xFF059669))
                            )
                        )
                        .drawBehind {
                            // Topo brilhante fixo
                            drawRect(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0x1FFFFFFF),
                                        Color.Transparent
                                    ),
                                    startY = 0f,
                                    endY = 12.dp.toPx()
                                )
                            )
                            // Brilho de borda superior
                            drawRect(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0x33FFFFFF),
                                        Color.Transparent
                                    ),
                                    startY = 0f,
                                    endY = 2.dp.toPx()
                                )
                            )
                        }
                        .clickable(enabled = !isLoading) {
                            // On success the name is sent untrimmed, and the number as "55" plus
                            // the 11 digits, e.g. "5511987654321". Whether the dialog then closes
                            // is up to the caller.
                            if (!isLoading && validate()) {
                                onSave(name, "55" + number)
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // While loading, the spinner replaces the label and clicks are disabled, which
                    // blocks a second save until the caller clears isLoading.
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("Salvar Alterações", color = Color.White, fontSize = 16.sp, fontFamily = fontBold)
                    }
                }

                // Gap between the save button and the cancel button.
                Spacer(Modifier.height(12.dp))

                // Botão Cancelar
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    // Cancel calls the same onDismiss as a back press or outside tap, with no
                    // validation and no save.
                    Text("Cancelar", color = colorResource(R.color.gray_500), fontSize = 16.sp, fontFamily = fontBold)
                }
            }

            // Placed after the Column inside the Surface, so the toast is drawn over the form
            // rather than below it.
            AnimatedToast(state = toastState, titleFont = fontBold, bodyFont = fontMedium)
        }
    }
}

/**
 * Formats up to 11 characters as "(DD) NNNNN-NNNN". Characters are not filtered, so the caller
 * must pass digits. For example, "11987654321" gives "(11) 98765-4321", "119" gives "(11) 9", "1"
 * gives "(1", and anything past the 11th character is dropped.
 */
fun formatEditNumber(value: String): String {
    if (value.isEmpty()) return ""
    return buildString {
        var i = 0
        if (value.isNotEmpty()) append("(")
        while (i < value.length && i < 2) { append(value[i]); i++ }
        // The closing parenthesis and space are added only when more characters follow. That way
        // "11" gives "(11" rather than ending in ") ".
        if (i >= 2 && i < value.length) append(") ")
        while (i < value.length && i < 7) { append(value[i]); i++ }
        // The dash is likewise added only when an eighth character exists. For example, "1198765"
        // gives "(11) 98765" with no trailing dash.
        if (i >= 7 && i < value.length) append("-")
        while (i < value.length && i < 11) { append(value[i]); i++ }
    }
}
