/*
 * Shows one user's profile, fetched once per token and userId pair, and lets the viewer message
 * them, open their space or edit a private remark. The fetch writes three remembered states:
 * loading, error and profile. The Scaffold body checks them in that order and shows a spinner, the
 * error text or the profile. The displayed name comes first from RemarkStore's shared state, keyed
 * by user id. The remark dialog saves or clears that remark through RemarkStore in a coroutine.
 * InfoRow draws each optional detail line.
 */
package com.lorbevan.aichat.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.RemarkStore
import com.lorbevan.aichat.UserProfile
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(
    token: String,
    userId: Long,
    onBack: () -> Unit,
    onSendDm: (DmPeer) -> Unit,
    onOpenSpace: () -> Unit,
) {
    // Only a Success result sets profile, and nothing resets it to null, so the body's branch
    // order must check loading and error first.
    var profile by remember { mutableStateOf<UserProfile?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Collected as Compose state, so any new value from RemarkStore.state recomposes the name and
    // dialog seed without refetching the profile.
    val remarks by RemarkStore.state.collectAsState()
    var showRemarkDialog by remember { mutableStateOf(false) }
    // Holds the dialog's editable text. It is reseeded from the current remark each time the
    // dialog is opened, so cancelled edits are not kept.
    var remarkInput by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Keyed on token and userId: a change to either cancels the running fetch and starts a new
    // one, while plain recompositions do not refetch.
    LaunchedEffect(token, userId) {
        // Cleared before the call so a new fetch shows the spinner rather than an earlier error.
        loading = true; error = null
        when (val r = Api.fetchUserProfile(token, userId)) {
            is ApiResult.Success -> profile = r.data
            is ApiResult.Error -> error = r.message
        }
        // Runs after either result branch, which lets the when below move from the spinner to the
        // error or the profile.
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = GlassWhite,
                    navigationIconContentColor = WinTextDark,
                    titleContentColor = WinTextDark,
                ),
            )
        },
        containerColor = Color.Transparent,
    ) { padding ->
        when {
            // Branch order sets priority: the spinner hides everything while loading, and an error
            // hides any previously loaded profile.
            loading -> Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

            error != null -> Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(error!!, color = MaterialTheme.colorScheme.error)
            }

            // If none of the three conditions holds, the body draws nothing.
            profile != null -> {
                // profile is a delegated var, so it cannot be smart-cast; p fixes the value used
                // by this composition and by the click lambdas below.
                val p = profile!!
                val remark = remarks[p.id]
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Spacer(Modifier.height(12.dp))
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        UserAvatar(p.avatar, modifier = Modifier.size(96.dp), corner = 24.dp)
                        Spacer(Modifier.height(12.dp))
                        // The remark wins over the account name. For example, with remark "Boss",
                        // a blank nickname and username "lee", the heading is "Boss", the line
                        // below is "(lee)", then "@lee". Without a remark, only "lee" and "@lee"
                        // appear.
                        Text(remark ?: p.nickname.ifBlank { p.username }, color = WinTextDark, style = MaterialTheme.typography.headlineSmall)
                        if (remark != null) {
                            Spacer(Modifier.height(2.dp))
                            Text("(${p.nickname.ifBlank { p.username }})", color = WinTextGray, style = MaterialTheme.typography.labelSmall)
                        }
                        Spacer(Modifier.height(2.dp))
                        Text("@${p.username}", color = WinTextGray, style = MaterialTheme.typography.bodyMedium)
                        // A blank ipLocation hides the whole row, including its spacer.
                        if (p.ipLocation.isNotBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                Icon(Icons.Default.Place, contentDescription = null, modifier = Modifier.size(14.dp), tint = WinTextGray)
                                Spacer(Modifier.width(4.dp))
                                Text("IP属地：${p.ipLocation}", color = WinTextGray, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // A non-blank signature is wrapped in corner brackets; otherwise a fixed
                    // placeholder sentence is shown.
                    Text(
                        if (p.signature.isNotBlank()) "「${p.signature}」" else "这个人很懒，还没有写简介。",
                        color = WinTextGray, style = MaterialTheme.typography.bodyMedium,
                    )

                    // Each spacer sits inside its own condition, so hidden fields leave no gap
                    // between the visible rows.
                    if (p.gender.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        InfoRow(Icons.Default.Person, "性别：${p.gender}")
                    }
                    if (p.company.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        InfoRow(Icons.Default.Home, "公司：${p.company}")
                    }
                    if (p.address.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        InfoRow(Icons.Default.Place, "地址：${p.address}")
                    }

                    Spacer(Modifier.height(20.dp))
                    ScaleButton(
                        onClick = { onSendDm(DmPeer(p.id, p.nickname.ifBlank { p.username }, p.avatar)) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("私信") }
                    Spacer(Modifier.height(10.dp))
                    ScaleButton(
                        onClick = onOpenSpace,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("进入空间") }
                    Spacer(Modifier.height(10.dp))
                    ScaleButton(
                        onClick = {
                            remarkInput = remark ?: ""
                            showRemarkDialog = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("修改备注") }
                }
                // The dialog is declared inside the profile branch, so it can only appear while a
                // profile is on screen.
                if (showRemarkDialog) {
                    AlertDialog(
                        onDismissRequest = { showRemarkDialog = false },
                        confirmButton = { TextButton(onClick = {
                            scope.launch {
                                if (remarkInput.isBlank()) RemarkStore.clear(token, p.id)
                                else RemarkStore.set(token, p.id, remarkInput)
                            }
                            showRemarkDialog = false
                        }) { Text("保存") } },
                        dismissButton = { TextButton(onClick = { showRemarkDialog = false }) { Text("取消") } },
                        title = { Text("修改备注") },
                        text = { ScaleTextField(value = remarkInput, onValueChange = { remarkInput = it }, label = "备注", singleLine = true) },
                    )
                }
            }
        }
    }
}

@Composable
private fun InfoRow(icon: ImageVector, text: String) {
    // One detail line: a 16dp gray icon, an 8dp gap, then dark body text, with 3dp vertical
    // padding around the full-width row.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = WinTextGray)
        Spacer(Modifier.width(8.dp))
        Text(text, color = WinTextDark, style = MaterialTheme.typography.bodyMedium)
    }
}
