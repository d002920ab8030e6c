/*
 * Chat screen: ChatContent loads a persona's message history, keeps it current by polling with an
 * id cursor, and lets the user send text or pick an image, while AgentChatPage wraps it with a top
 * bar and a header for the selected character. Messages flow from Api calls into the messages
 * state list, then to MessageBubble, which places avatar and bubble by role, and to BubbleContent,
 * which renders text or a decoded image with its menu and dialogs. lastId is the cursor shared by
 * the initial load, the poll, the send and the upload. A per-message character count in
 * typewriterProgress, advanced by coroutines started after a poll or send, reveals assistant text
 * one character per 40 ms until the entry is removed.
 */
package com.lorbevan.aichat.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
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
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.CharacterAvatars
import com.lorbevan.aichat.CharacterInfo
import com.lorbevan.aichat.Message
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both loading effects are keyed on token and persona, so changing either restarts the history
 * load and the polling loop. State held by plain remember, such as messages and lastId, is kept
 * across that change.
 */
@Composable
fun ChatContent(
    token: String,
    persona: String,
    userAvatar: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every update assigns a new list, built by appending or by replacing, so the state write
    // triggers recomposition.
    var messages by remember { mutableStateOf<List<Message>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Highest message id seen so far, null until a response contains any message; it is the last
    // argument of every Api call in this composable.
    var lastId by remember { mutableStateOf<Long?>(null) }
    val listState = rememberLazyListState()

    // Null when the persona has no bundled avatar, and CharacterAvatar then receives null.
    val avatarRes = CharacterAvatars.map[persona]

    // Maps message id to the number of characters currently revealed; an id with no entry shows
    // its full text. Because this is snapshot state, each tick recomposes only the bubbles that
    // read it.
    val typewriterProgress = remember { mutableStateMapOf<Long, Int>() }

    LaunchedEffect(token, persona) {
        // Null as the cursor requests the history; an empty result leaves lastId null because
        // maxOfOrNull returns null.
        when (val r = Api.fetchMessages(token, persona, null)) {
            is ApiResult.Success -> {
                messages = r.data
                lastId = r.data.maxOfOrNull { it.id }
            }
            is ApiResult.Error -> error = r.message
        }
    }

    // Polls for new messages every 3 seconds and animates new assistant replies
    LaunchedEffect(token, persona) {
        // Runs until the effect is cancelled by a key change or by leaving composition. The delay
        // comes first, so the first poll happens 3 s after start; if that is before the initial
        // load finishes, lastId is still null and the id filter below keeps duplicates out. Poll
        // errors are ignored and leave the error text unchanged.
        while (true) {
            delay(3000)
            // Messages already in the list are dropped from the batch.
            when (val r = Api.fetchMessages(token, persona, lastId)) {
                is ApiResult.Success -> {
                    // Example: list ids 1 to 5 and a batch of 5, 6 and 7 leaves only 6 and 7 in
                    // newMsgs.
                    val newMsgs = r.data.filter { m -> messages.none { it.id == m.id } }
                    if (newMsgs.isNotEmpty()) {
                        messages = messages + newMsgs
                        // Moving lastId to the largest id in the batch makes the next poll ask
                        // only for messages after it, never back before the current cursor.
                        lastId = maxOf(lastId ?: 0L, newMsgs.maxOf { it.id })
                        // User messages, image replies and empty texts get no entry and show in
                        // full at once.
                        newMsgs.forEach { msg ->
                            if (msg.role == "assistant" && msg.contentType != "image") {
                                val fullLen = msg.content.length
                                if (fullLen > 0) {
                                    // Starting at 0 hides the text until the first 40 ms tick.
                                    typewriterProgress[msg.id] = 0
                                    // Runs in the composition scope and the polling loop does not
                                    // wait for it, so polling continues during the animation; a
                                    // 120-character reply takes about 4.8 s to reveal.
                                    scope.launch {
                                        var shown = 0
                                        while (shown < fullLen) {
                                            delay(40)
                                            shown++
                                            typewriterProgress[msg.id] = shown
                                        }
                                        // Removing the entry, instead of leaving it at fullLen,
                                        // returns the bubble to displaying msg.content directly.
                                        typewriterProgress.remove(msg.id)
                                    }
                                }
                            }
                        }
                    }
                }
                is ApiResult.Error -> { }
            }
        }
    }

    // Keyed on the list size, so it scrolls to the last item only when the count changes; a send
    // that returns a list of the same length causes no scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // GetContent hands back the chosen content Uri, or null if the user backs out, in which case
    // nothing is uploaded.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                // The upload returns one message, which is appended. The cursor stays, so the
                // next poll still fetches any reply older than the image.
                when (val result = Api.uploadImage(token, persona, context, uri, lastId)) {
                    is ApiResult.Success -> {
                        // Appending keeps the earlier messages; on failure the list is untouched
                        // and error shows the message.
                        messages = messages + result.data
                        error = null
                    }
                    is ApiResult.Error -> error = result.message
                }
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize(),
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the list whatever height is left after the error text and the input
        // row.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            state = listState,
            contentPadding = PaddingValues(vertical = 8.dp)
        ) {
            // Ids as keys keep each item's remembered state, such as an open menu or dialog,
            // attached to its message when the list grows or is replaced.
            items(messages, key = { it.id }) { msg ->
                val isSelf = msg.role == "user"
                // Null for a message that is not animating, so its bubble shows the full text.
                val twCount = typewriterProgress[msg.id]
                MessageBubble(token, msg, isSelf, avatarRes, userAvatar, twCount)
            }
        }
        // Stays visible until a send begins or an upload succeeds.
        error?.let { err ->
            Text(
                err,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // Opens the system picker limited to image MIME types; the result arrives in
            // imagePickerLauncher's callback.
            IconButton(
                onClick = { imagePickerLauncher.launch("image/*") },
                modifier = Modifier.align(Alignment.CenterVertically)
            ) {
                Text("发送图片", color = MaterialTheme.colorScheme.primary)
            }
            Spacer(modifier = Modifier.width(4.dp))
            // The draft lives in input and is cleared as soon as a send begins, before the request
            // returns.
            GlassOutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("输入消息…", color = WinTextGray) },
                maxLines = 4
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The trimmed draft is what gets sent; blank or whitespace-only input does nothing.
            ScaleButton(
                onClick = {
                    val text = input.trim()
                    if (text.isNotEmpty()) {
                        input = ""
                        error = null
                        scope.launch {
                            // The current cursor is passed along, and a successful result replaces
                            // the whole list rather than being appended.
                            when (val result = Api.sendMessage(token, persona, text, lastId)) {
                                is ApiResult.Success -> {
                                    // Ids are captured before the next line overwrites messages,
                                    // so replies can be compared against what was already shown.
                                    val known = messages.map { it.id }.toSet()
                                    messages = result.data
                                    // An empty result leaves lastId at its previous value.
                                    result.data.maxOfOrNull { it.id }?.let { lastId = it }
                                    // Only replies new to the list play the typewriter.
                                    result.data.forEach { msg ->
                                        if (msg.role == "assistant" && msg.contentType != "image" && msg.id !in known) {
                                            // Unlike the poll path there is no length check: an
                                            // empty reply gets an entry of 0 that its coroutine
                                            // removes immediately, without any delay.
                                            val fullLen = msg.content.length
                                            typewriterProgress[msg.id] = 0
                                            scope.launch {
                                                var shown = 0
                                                while (shown < fullLen) {
                                                    delay(40)
                                                    shown++
                                                    typewriterProgress[msg.id] = shown
                                                }
                                                typewriterProgress.remove(msg.id)
                                            }
                                        }
                                    }
                                }
                                is ApiResult.Error -> error = result.message
                            }
                        }
                    }
                }
            ) {
                Text("发送", color = MaterialTheme.colorScheme.onPrimary)
            }
        }
    }
}

/**
 * Shows one chat page: the remembered selectedPersona chooses between a character header with
 * ChatContent below it and a centered prompt. Because that remember has no key, initialPersona is
 * read only on first composition, and the character list loaded here supplies the header avatar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentChatPage(
    token: String,
    initialPersona: String?,
    userAvatar: String,
    onBack: () -> Unit
) {
    var selectedPersona by remember { mutableStateOf(initialPersona) }
    var characters by remember { mutableStateOf<List<CharacterInfo>>(emptyList()) }

    // Runs once per entry into composition; on failure characters stays empty, so the header shows
    // the name without an avatar.
    LaunchedEffect(Unit) {
        when (val r = Api.fetchCharacters()) {
            is ApiResult.Success -> characters = r.data
            is ApiResult.Error -> { }
        }
    }

    // Only custom characters and those with a bundled avatar are shown
    val visible = remember(characters) {
        characters.filter { it.type == "custom" || CharacterAvatars.map.containsKey(it.name) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(selectedPersona ?: "") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = GlassWhite,
                    titleContentColor = WinTextDark,
                    navigationIconContentColor = WinTextDark
                )
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
        ) {
            if (selectedPersona != null) {
                // Looked up in the filtered list, so a persona that is filtered out or not yet
                // loaded gets no avatar.
                val ch = visible.firstOrNull { it.name == selectedPersona }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (ch != null) {
                        // Custom characters pass their own avatar value to UserAvatar; others use
                        // the bundled resource looked up by name.
                        if (ch.type == "custom") {
                            UserAvatar(ch.avatar, Modifier.size(28.dp), 8.dp)
                        } else {
                            CharacterAvatar(CharacterAvatars.map[ch.name], Modifier.size(28.dp), 8.dp)
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    // selectedPersona is a delegated var, so the null check above does not
                    // smart-cast it and !! is needed here and below.
                    Text(
                        selectedPersona!!,
                        color = WinTextDark,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        "右上角搜索切换",
                        color = WinTextGray,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // weight(1f) lets the chat fill the height under the header row.
                ChatContent(token, selectedPersona!!, userAvatar, Modifier.weight(1f))
            } else {
                // Shown while no persona is selected.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "搜索或选择角色",
                            color = WinTextDark,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            "开始和 TA 聊天",
                            color = WinTextGray,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out one message row: role "user" aligns to the end with the user's avatar after the bubble,
 * and every other role aligns to the start with the character avatar before it. The same bubble
 * color, text color and typewriter count reach BubbleContent on both sides.
 */
@Composable
private fun MessageBubble(
    token: String,
    msg: Message,
    isSelf: Boolean,
    avatarRes: Int?,
    userAvatar: String,
    typewriterCount: Int?
) {
    val bubbleColor = if (isSelf) GlassBlue else GlassWhiteSoft
    val textColor = if (isSelf) Color.White else WinTextDark
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = if (isSelf) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        if (isSelf) {
            BubbleContent(token, msg, bubbleColor, textColor, typewriterCount)
            Spacer(modifier = Modifier.width(8.dp))
            UserAvatar(userAvatar, Modifier.size(44.dp), 14.dp)
        } else {
            CharacterAvatar(avatarRes, Modifier.size(44.dp), 14.dp)
            Spacer(modifier = Modifier.width(8.dp))
            BubbleContent(token, msg, bubbleColor, textColor, typewriterCount)
        }
    }
}

/**
 * Renders an image message as a tappable thumbnail or a text message with a long-press menu. Its
 * four flags are remembered per item, and with id keys in the list each menu or dialog stays with
 * its own message.
 */
@Composable
private fun BubbleContent(
    token: String,
    msg: Message,
    bubbleColor: Color,
    textColor: Color,
    typewriterCount: Int?
) {
    val context = LocalContext.current
    var showMenu by remember { mutableStateOf(false) }
    var showTextSelect by remember { mutableStateOf(false) }
    var showImageFullscreen by remember { mutableStateOf(false) }
    var showForward by remember { mutableStateOf(false) }

    if (msg.contentType == "image") {
        // Decoded once per content string rather than on every recomposition; a null result falls
        // back to the text placeholder below.
        val bitmap = remember(msg.content) { decodeBase64Resized(msg.content, 512) }
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(200.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { showImageFullscreen = true },
                contentScale = ContentScale.Crop
            )
            // The viewer and forward dialogs use separate flags, so onForward opens the forward
            // dialog without clearing the viewer flag.
            if (showImageFullscreen) {
                ImageViewerDialog(
                    base64 = msg.content,
                    onDismiss = { showImageFullscreen = false },
                    onForward = { showForward = true }
                )
            }
            if (showForward) {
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
        // Example: content "hello" with count 3 shows "hel▌"; with count 5 or null the full word
        // shows with no cursor.
        val isTyping = typewriterCount != null && typewriterCount < msg.content.length
        val displayed = if (typewriterCount != null) {
            msg.content.take(typewriterCount)
        } else {
            msg.content
        }
        Box(contentAlignment = Alignment.TopStart) {
            Text(
                if (isTyping) "$displayed▌" else displayed,
                modifier = Modifier
                    .background(bubbleColor, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .widthIn(max = 300.dp)
                    .combinedClickable(
                        onClick = { },
                        onLongClick = { showMenu = true }
                    ),
                color = textColor,
                style = MaterialTheme.typography.bodyLarge
            )
            // Placed in the same Box as the bubble and opened only by long press, since the plain
            // click handler does nothing.
            DropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false }
            ) {
                // Copies the full content even while the typewriter has revealed only part of it.
                DropdownMenuItem(
                    text = { Text("复制") },
                    onClick = {
                        copyTextToClipboard(context, msg.content)
                        showMenu = false
                    }
                )
                DropdownMenuItem(
                    text = { Text("选择文字") },
                    onClick = {
                        showMenu = false
                        showTextSelect = true
                    }
                )
            }
        }
        // The selection dialog also receives the full content, not the displayed prefix.
        if (showTextSelect) {
            SelectTextDialog(
                text = msg.content,
                onDismiss = { showTextSelect = false }
            )
        }
    }
}
