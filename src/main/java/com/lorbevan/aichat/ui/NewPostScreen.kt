/*
 * Builds the screen for writing a new post: free text, attached images shown as small thumbnails,
 * and an optional poll with two to ten option fields. All form values live in remembered Compose
 * state inside the one composable, so each edit recomposes the form. The attach button launches
 * the system multi-content picker, and pickImages merges the chosen items into the image list. On
 * send, the button checks that there is text, an image or a complete poll, then hands the trimmed
 * values and setter lambdas to submit in a coroutine, so submit can write errors, the posting flag
 * and cleared fields back into this screen.
 */
package com.lorbevan.aichat.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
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
import kotlinx.coroutines.launch

/**
 * The token is never read here and is passed to submit as is; onPosted is also handed to submit
 * rather than called here.
 */
@Composable
fun NewPostScreen(token: String, onBack: () -> Unit, onPosted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var newPost by remember { mutableStateOf("") }
    var images by remember { mutableStateOf<List<String>>(emptyList()) }
    var pollEnabled by remember { mutableStateOf(false) }
    var pollQuestion by remember { mutableStateOf("") }
    // Starts with two empty entries so an enabled poll always shows two option fields; a state
    // list is used so that editing, adding or removing one entry recomposes the rows.
    val pollOptions = remember { mutableStateListOf("", "") }
    // Set just before submit is launched and cleared only through the setPosting lambda, so the
    // send button stays disabled while a submit is running.
    var posting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // When the picker is cancelled the list is empty, so nothing is launched and the attached
    // images stay as they are.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) scope.launch { images = pickImages(uris, images, context) }
    }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text("发布动态") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = null) } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = GlassWhite,
                    titleContentColor = WinTextDark,
                    navigationIconContentColor = WinTextDark
                )
            )
        }
    ) { inner ->
        Column(
            Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            GlassOutlinedTextField(
                newPost,
                { newPost = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("说点什么...") },
                maxLines = 6
            )

            if (images.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    images.forEachIndexed { idx, img ->
                        val bmp = remember(img) { decodeBase64Resized(img, 256) }
                        Box {
                            bmp?.let {
                                Image(it.asImageBitmap(), null, contentScale = ContentScale.Crop,
                                    modifier = Modifier.size(60.dp).clip(RoundedCornerShape(8.dp)))
                            }
                            // Removes by the index captured for this thumbnail and assigns a new
                            // list, which triggers recomposition; for example, tapping the second
                            // of [a, b, c] leaves [a, c].
                            IconButton(onClick = { images = images.filterIndexed { i, _ -> i != idx } },
                                modifier = Modifier.size(18.dp).align(Alignment.TopEnd)) {
                                Icon(Icons.Filled.Close, null, modifier = Modifier.size(12.dp))
                            }
                        }
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.Start) {
                // This only hides the button once four images are attached; the count after a pick
                // depends on what pickImages returns.
                if (images.size < 4) {
                    TextButton(onClick = { imagePicker.launch("image/*") }) {
                        Icon(Icons.Filled.Image, null); Spacer(Modifier.width(4.dp)); Text("添加图片")
                    }
                }
                // Turning the poll off keeps the question and options, so they reappear when it is
                // turned back on, but hasPoll at send time also needs pollEnabled.
                TextButton(onClick = { pollEnabled = !pollEnabled }) {
                    Icon(if (pollEnabled) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked, null)
                    Spacer(Modifier.width(4.dp)); Text("附带投票")
                }
            }

            if (pollEnabled) {
                GlassOutlinedTextField(
                    pollQuestion,
                    { pollQuestion = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("投票问题") },
                    singleLine = true
                )
                Spacer(Modifier.height(6.dp))
                pollOptions.forEachIndexed { i, opt ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        GlassOutlinedTextField(
                            opt,
                            { pollOptions[i] = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("选项 ${'A' + i}") },
                            singleLine = true
                        )
                        // The remove button appears only above two options, so the list can never
                        // drop below two fields.
                        if (pollOptions.size > 2)
                            IconButton(onClick = { pollOptions.removeAt(i) }) {
                                Icon(Icons.Filled.Close, null, modifier = Modifier.size(12.dp))
                            }
                    }
                }
                // Caps the list at ten options by hiding the add button.
                if (pollOptions.size < 10) {
                    TextButton(onClick = { pollOptions.add("") }) {
                        Icon(Icons.Filled.Add, null); Spacer(Modifier.width(4.dp)); Text("添加选项")
                    }
                }
            }

            error?.let { Spacer(Modifier.height(4.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.height(12.dp))

            // A poll counts only with a non-blank question and at least two non-blank options;
            // with empty text, no images, question "Q" and options ["x", " ", ""], validOpts is
            // ["x"], hasPoll is false and the error is shown.
            ScaleButton(onClick = {
                val txt = newPost.trim()
                val hasImg = images.isNotEmpty()
                val validOpts = pollOptions.map { it.trim() }.filter { it.isNotEmpty() }
                val hasPoll = pollEnabled && pollQuestion.isNotBlank() && validOpts.size >= 2
                if (txt.isEmpty() && !hasImg && !hasPoll) {
                    // Returns from the click lambda before posting is set, so the button stays
                    // enabled for another try.
                    error = "请输入内容"; return@ScaleButton
                }
                posting = true; error = null
                scope.launch {
                    // The scope comes from rememberCoroutineScope, so it is cancelled when this
                    // screen leaves composition; the setters let submit update the form state from
                    // inside the coroutine.
                    submit(
                        token, txt, hasImg, hasPoll, validOpts, images, pollQuestion.trim(), onPosted,
                        setImages = { images = it },
                        setPollQuestion = { pollQuestion = it },
                        setError = { error = it },
                        setPosting = { posting = it }
                    )
                }
            }, enabled = !posting, modifier = Modifier.fillMaxWidth()) {
                // The label follows the posting flag, matching the disabled state of the button.
                Text(if (posting) "发布中..." else "发表")
            }
        }
    }
}
