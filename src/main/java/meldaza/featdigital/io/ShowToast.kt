package meldaza.featdigital.io

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Mostra o aviso na hora e o esconde 2200 ms depois, se um mais novo não o substituiu, como o aviso do menu. */
fun showToast(scope: CoroutineScope, toastState: MutableState<ToastState>, message: String, type: ToastType) {
    val shown = ToastState(true, message, type)
    toastState.value = shown
    scope.launch {
        delay(2200)
        // Compared by identity, not equality, so a newer toast with equal fields is a different
        // object and stays visible.
        if (toastState.value === shown) toastState.value = shown.copy(visible = false)
    }
}
