/*
 * Submits a contact report through submitBanReportFromMainApp and reflects the outcome in Compose
 * state. The submitting flag is raised for the duration of the call, and the result's message is
 * localized and shown as a success or error toast.
 */
package meldaza.featdigital.io

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun submitContactReport(
    token: String,
    number: String,
    reportType: String,
    description: String,
    isSubmittingContactReport: MutableState<Boolean>,
    showContactReportModal: MutableState<Boolean>,
    scope: CoroutineScope,
    toastState: MutableState<ToastState>,
) {
    isSubmittingContactReport.value = true
    val (success, message) = submitBanReportFromMainApp(token, number, reportType, description)
    isSubmittingContactReport.value = false

    if (success) {
        // Only a successful submission closes the modal; on failure it stays open and just the
        // error toast appears.
        showContactReportModal.value = false
        showToast(
            scope,
            toastState,
            localizeBanReportMainMessage(message, true),
            ToastType.SUCCESS,
        )
    } else {
        showToast(
            scope,
            toastState,
            localizeBanReportMainMessage(message, false),
            ToastType.ERROR,
        )
    }
}
