package meldaza.featdigital.io

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Mostra o aviso na hora e o esconde 2200 ms depois, como o aviso do menu. */
fun showToast(scope: CoroutineScope, toastState: MutableState<ToastState>, message: String, type: ToastType) {
    toastState.value = ToastState(true, message, type)
    scope.launch {
        delay(2200)
        toastState.value = toastState.value.copy(visible = false)
    }
}
