/*
 * Wraps the incoming-call content in a rounded glass dialog that ignores dismiss requests.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.lorbevan.aichat.IncomingCall

/** 来电弹窗。点外面或按返回都不会关闭，只能接听或拒绝。 */
@Composable
fun IncomingCallDialog(caller: IncomingCall, onAnswer: () -> Unit, onReject: () -> Unit) {
    // An empty onDismissRequest turns outside taps and Back into no-ops; the dialog goes away only
    // when the caller stops showing it.
    Dialog(onDismissRequest = {}) {
        Surface(shape = RoundedCornerShape(16.dp), color = GlassWhite) {
            // The content takes the reject callback before the answer callback.
            IncomingCallDialogContent(caller, onReject, onAnswer)
        }
    }
}
