/*
 * Shows a direct-message conversation with one peer: it loads the history, polls for newer
 * messages every three seconds, sends text or Base64-encoded images, turns speech into draft text
 * and starts voice calls. DmChatScreen owns the shared state: the message list, the draft, an
 * error line and a lastId cursor. The first load sets the cursor, and the polling loop advances
 * it, appending only messages whose id is not already listed. Each message goes through DmBubble,
 * which places the avatar on one side or the other by sender, and then DmContent, which renders
 * text with a long-press menu or an image with viewer and forward dialogs. DmNotifState is told
 * which peer is open, so that peer's unread count stays cleared.
 */
package com.lorbevan.aichat.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.CallManager
import com.lorbevan.aichat.DmMessage
import com.lorbevan.aichat.DmNotifState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * token is passed to every Api call. peer.userId is both the conversation key and the test for
 * message ownership: any message whose senderId is not the peer's counts as the user's own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DmChatScreen(
    token: String,
    peer: DmPeer,
    myAvatar: String,
    onBack: () -> Unit,
    onOpenUserProfile: (Long) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Mark this peer as the open conversation and clear its unread count
    DisposableEffect(peer.userId) {
        DmNotifState.setCurrentOpenPeer(peer.userId)
        DmNotifState.clearUnread(peer.userId)
        // If peer.userId changes, this dispose runs before the effect restarts, so the open peer
        // is briefly null and is then set to the new id. Leaving the screen leaves no peer marked
        // open.
        onDispose { DmNotifState.setCurrentOpenPeer(null) }
    }

    // LazyColumn keys items by id, so ids in this list must stay distinct. The poll filter keeps
    // already-listed ids out.
    var list by remember { mutableStateOf(emptyList<DmMessage>()) }
    var draft by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Stays null until a load or a non-empty poll succeeds. The poll sends whatever value it holds
    // at that moment.
    var lastId by remember { mutableStateOf<Long?>(null) }
    val listState = rememberLazyListState()
    var isListening by remember { mutableStateOf(false) }
    // Created once for the life of this composable and destroyed in the speech effect's onDispose.
    // The listener is attached there, not here.
    val speechRecognizer = remember { SpeechRecognizer.createSpeechRecognizer(context) }

    // Only reports a denial. A grant does not start listening, so the user taps the mic again.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(context, "需要麦克风权限才能语音输入", Toast.LENGTH_SHORT).show()
    }

    // Keyed on Unit, so the listener is attached once. It writes isListening and draft, which are
    // Compose state, so the mic icon and text field recompose from callbacks.
    DisposableEffect(Unit) {
        speechRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            // End of speech, onError and onResults all reset the flag, so the icon returns to
            // MicOff however recognition stops.
            override fun onEndOfSpeech() {
                isListening = false
            }

            override fun onError(error: Int) {
                isListening = false
            }

            override fun onResults(results: Bundle?) {
                isListening = false
                // Only the first recognition alternative is used. It is appended with no
                // separator: a draft of "你好" plus a result of "世界" gives "你好世界".
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (!text.isNullOrEmpty()) draft += text
            }

            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        onDispose { speechRecognizer.destroy() }
    }

    // Unlike micLauncher, a grant here starts the call at once.
    val recordPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            CallManager.startCall(peer.userId, peer.displayName, peer.avatar)
        } else {
            Toast.makeText(context, "需要麦克风权限才能通话", Toast.LENGTH_SHORT).show()
        }
    }

    // Restarts whenever token or peer changes. On success the list is replaced and lastId becomes
    // the highest id, so ids 3, 9 and 5 give 9. On error the message is shown and the list is left
    // as it was.
    LaunchedEffect(token, peer.userId) {
        when (val r = Api.fetchDmMessages(token, peer.userId, null)) {
            is ApiResult.Success -> {
                list = r.data
                lastId = r.data.maxOfOrNull { it.id }
            }
            is ApiResult.Error -> error = r.message
        }
    }

    // Poll for new messages after the last known id
    LaunchedEffect(token, peer.userId) {
        // Runs until the effect is cancelled by leaving the screen or by a key change. Error
        // results and empty batches are skipped silently and leave lastId unchanged, so the same
        // request is simply repeated three seconds later.
        while (true) {
            delay(3000)
            val r = Api.fetchDmMessages(token, peer.userId, lastId)
            if (r is ApiResult.Success && r.data.isNotEmpty()) {
                // Messages already in the list (a sent one, or one the first load also brought)
                // are not added again.
                list = list + r.data.filter { m -> list.none { it.id == m.id } }
                // Example: the list holds 10 and the poll returns 10, 11 and 12. Only 11 and 12
                // are appended, and lastId becomes 12.
                lastId = r.data.maxOfOrNull { it.id } ?: lastId
            }
        }
    }

    // Keyed on the count, so it scrolls to the newest item whenever messages are added. A change
    // that keeps the size the same does not scroll.
    LaunchedEffect(list.size) {
        if (list.isNotEmpty()) {
            listState.animateScrollToItem(list.size - 1)
        }
    }

    // The whole file is read into memory on the IO dispatcher. An exception or a null stream
    // returns silently, with no message sent and no error shown.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                val bytes = withContext(Dispatchers.IO) {
                    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                } ?: return@launch
                // NO_WRAP keeps the Base64 text free of line breaks. DmContent later decodes the
                // same string.
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                when (val r = Api.sendDmMessage(token, peer.userId, base64, "image")) {
                    is ApiResult.Success -> {
                        list = list + r.data
                        // The cursor stays, so the next poll still fetches the peer's messages
                        // older than this one.
                    }
                    is ApiResult.Error -> error = r.message
                }
            }
        }
    }

    // The call button starts the call directly when RECORD_AUDIO is already granted. Otherwise it
    // requests the permission, and recordPermission starts the call only on a grant.
    Scaffold(containerColor = Color.Transparent, topBar = {
        TopAppBar(
            title = { Text(peer.displayName) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            actions = {
                IconButton(onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        CallManager.startCall(peer.userId, peer.displayName, peer.avatar)
                    } else {
                        recordPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) {
                    Icon(Icons.Default.Call, contentDescription = null)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = GlassWhite,
                navigationIconContentColor = WinTextDark,
                titleContentColor = WinTextDark
            )
        )
    }) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                // Each bubble gets the token and the message. Only peer messages get a working
                // avatar click, which opens that peer's profile.
                items(list, key = { it.id }) { msg ->
                    DmBubble(
                        token = token,
                        msg = msg,
                        isSelf = msg.senderId != peer.userId,
                        peerAvatar = peer.avatar,
                        myAvatar = myAvatar,
                        onPeerClick = { onOpenUserProfile(peer.userId) }
                    )
                }
            }
            // Set by a failed load, text send or image send. Only a new text send clears it, so a
            // later successful image send leaves an old error visible.
            error?.let { err ->
                Text(err, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                IconButton(onClick = { pickImage.launch("image/*") }, modifier = Modifier.align(Alignment.CenterVertically)) {
                    Icon(Icons.Default.AddPhotoAlternate, contentDescription = "发送图片")
                }
                // Builds a free-form recognition request in Chinese. Partial results are asked
                // for, but onPartialResults does nothing with them. isListening is set before
                // starting so the icon flips at once, and it is reset if startListening throws.
                IconButton(onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                        }
                        isListening = true
                        try {
                            speechRecognizer.startListening(intent)
                        } catch (e: Throwable) {
                            isListening = false
                        }
                    } else {
                        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }, modifier = Modifier.align(Alignment.CenterVertically)) {
                    // Shows Mic while listening and MicOff otherwise, so the icon reflects state
                    // rather than an action.
                    Icon(if (isListening) Icons.Default.Mic else Icons.Default.MicOff, contentDescription = "语音输入")
                }
                Spacer(Modifier.width(4.dp))
                // The field is bound to draft, which speech results also append to. Typed and
                // dictated text therefore end up in the same message.
                GlassOutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("输入消息") },
                    maxLines = 4
                )
                Spacer(Modifier.width(8.dp))
                // A blank or whitespace-only draft does nothing. Otherwise the draft and the error
                // are cleared before the request, so on failure the field stays empty and only the
                // error text is shown.
                ScaleButton(onClick = {
                    val t = draft.trim()
                    if (t.isEmpty()) return@ScaleButton
                    draft = ""
                    error = null
                    scope.launch {
                        when (val r = Api.sendDmMessage(token, peer.userId, t, "text")) {
                            is ApiResult.Success -> {
                                // The server's copy of the message is appended, and its id becomes
                                // the bubble key.
                                list = list + r.data
                            }
                            is ApiResult.Error -> error = r.message
                        }
                    }
                }) {
                    Text("发送")
                }
            }
        }
    }
}

/**
 * Lays out a single message row: the peer's avatar sits left and opens the profile, the user's own
 * avatar sits right and is not clickable. The row is aligned to its end for own messages and to
 * its start for the peer's.
 */
@Composable
private fun DmBubble(
    token: String,
    msg: DmMessage,
    isSelf: Boolean,
    peerAvatar: String,
    myAvatar: String,
    onPeerClick: () -> Unit
) {
    // Own messages use a blue bubble with white text; peer messages use a light bubble with dark
    // text.
    val bubbleColor = if (isSelf) GlassBlue else GlassWhiteSoft
    val textColor = if (isSelf) Color.White else WinTextDark
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        if (!isSelf) {
            UserAvatar(
                peerAvatar,
                Modifier
                    .size(40.dp)
                    .clickable { onPeerClick() },
                12.dp
            )
            Spacer(Modifier.width(8.dp))
        }
        DmContent(
            token = token,
            msg = msg,
            bubbleColor = bubbleColor,
            textColor = textColor
        )
        if (isSelf) {
            Spacer(Modifier.width(8.dp))
            UserAvatar(
                myAvatar,
                Modifier.size(40.dp),
                12.dp
            )
        }
    }
}

/**
 * Renders one message body. Image messages are decoded and shown as a cropped square, falling back
 * to an "[图片]" text bubble if decoding gives null. Text messages open a copy/select menu on long
 * press. The four flags are local, so each message tracks its own menu and dialogs.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DmContent(
    token: String,
    msg: DmMessage,
    bubbleColor: Color,
    textColor: Color
) {
    val context = LocalContext.current
    var menuExpanded by remember { mutableStateOf(false) }
    var showTextSelection by remember { mutableStateOf(false) }
    var showImageViewer by remember { mutableStateOf(false) }
    var showForward by remember { mutableStateOf(false) }
    if (msg.contentType == "image") {
        // Decoded once for each content string and cached across recompositions, so scrolling does
        // not decode the Base64 again.
        val decoded = remember(msg.content) { decodeBase64Resized(msg.content, 512) }
        if (decoded != null) {
            Image(
                bitmap = decoded.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(200.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { showImageViewer = true }
            )
            if (showImageViewer) {
                // onForward only sets showForward. The viewer's flag is not cleared here, so both
                // dialogs are driven independently by their own flags.
                ImageViewerDialog(
                    base64 = msg.content,
                    onDismiss = { showImageViewer = false },
                    onForward = { showForward = true }
                )
            }
            if (showForward) {
                // Receives the token so the forward dialog can make its own requests. Dismissing
                // it clears only showForward.
                ForwardImageDialog(
                    token = token,
                    base64 = msg.content,
                    onDismiss = { showForward = false }
                )
            }
        } else {
            Text(
                "[图片]",
                modifier = Modifier
                    .background(bubbleColor, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = textColor,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    } else {
        Box {
            // onClick is empty, so a plain tap does nothing and only a long press opens the menu.
            // The width is capped at 300dp, so long text wraps.
            Text(
                msg.content,
                modifier = Modifier
                    .background(bubbleColor, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .widthIn(max = 300.dp)
                    .combinedClickable(onClick = {}, onLongClick = { menuExpanded = true }),
                color = textColor,
                style = MaterialTheme.typography.bodyLarge
            )
            // Inside the Box with the text, so the menu is anchored to this bubble.
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                DropdownMenuItem(text = { Text("复制") }, onClick = {
                    copyTextToClipboard(context, msg.content)
                    menuExpanded = false
                })
                // Closes the menu before opening the selection dialog, so the two are never shown
                // together.
                DropdownMenuItem(text = { Text("选择文字") }, onClick = {
                    menuExpanded = false
                    showTextSelection = true
                })
            }
        }
        if (showTextSelection) {
            SelectTextDialog(text = msg.content, onDismiss = { showTextSelection = false })
        }
    }
}
