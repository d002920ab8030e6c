/*
 * Lets the user create an agent from a required name, four optional persona text fields and an
 * optional avatar image. A picked image is decoded, narrowed to at most 512 pixels wide and
 * re-encoded as JPEG at falling quality, then held as Base64 text in composition state. On submit,
 * the persona fields are merged into one string and Api.createAgent runs on the IO dispatcher. The
 * creating flag disables the button while the request is in flight. Success calls onCreated;
 * anything else shows an error message on this screen.
 */
package com.lorbevan.aichat.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.scale
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateAgentScreen(
    token: String,
    onBack: () -> Unit,
    onCreated: () -> Unit
) {
    // The context is used only to reach the content resolver for the picked image's URI.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // covers both the avatar processing and the create request.
    val scope = rememberCoroutineScope()

    var name by remember { mutableStateOf("") }
    var appearance by remember { mutableStateOf("") }
    var personality by remember { mutableStateOf("") }
    var backstory by remember { mutableStateOf("") }
    var speakingStyle by remember { mutableStateOf("") }
    // An empty string means no avatar. It is sent to createAgent as null.
    var avatarBase64 by remember { mutableStateOf("") }
    // Stays true from submit until the request returns, which disables the button and swaps its
    // label.
    var creating by remember { mutableStateOf(false) }
    // Null hides the error text; the blank-name check and a failed create set it, and each
    // accepted submit clears it.
    var error by remember { mutableStateOf<String?>(null) }

    // A null uri means the picker was dismissed, and then the current avatar is kept.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                // Yields null when the stream cannot be opened or the image cannot be decoded, and
                // in that case nothing further happens.
                val bmp = withContext(Dispatchers.IO) {
                    var b: Bitmap? = null
                    // b is a var because it is assigned inside the use lambda, which closes the
                    // stream once decoding finishes.
                    context.contentResolver.openInputStream(uri)?.use { s ->
                        b = BitmapFactory.decodeStream(s)
                    }
                    b?.let { bmp ->
                        if (bmp.width > 512) {
                            // Only the width is capped, and the height is scaled by the same ratio
                            // to keep the aspect: 1024x768 becomes 512x384 and 600x3000 becomes
                            // 512x2560. A 400-wide image passes through unchanged.
                            val scale = 512f / bmp.width
                            bmp.scale(512, (bmp.height * scale).toInt())
                        } else bmp
                    }
                }
                if (bmp != null) {
                    val compressed = withContext(Dispatchers.IO) {
                        val out = ByteArrayOutputStream()
                        // Quality steps through 70, 60, 50, 40, 30 and 20, so there are at most
                        // six encodes. The loop stops at 20 even if the output is still over 51200
                        // bytes.
                        var q = 70
                        bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
                        // Lower the JPEG quality until the avatar is small enough
                        while (out.size() > 51200 && q > 20) {
                            // Each attempt must replace the previous bytes; without the reset the
                            // size would only grow and the loop would always run down to quality
                            // 20.
                            out.reset()
                            q -= 10
                            bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
                        }
                        // Base64 text is about four thirds of the JPEG size, so a 51200-byte image
                        // becomes roughly 68 KB of text, plus the line breaks that DEFAULT
                        // inserts.
                        Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
                    }
                    // Setting this state recomposes UserAvatar with the new image.
                    avatarBase64 = compressed
                }
            }
        }
    }

    // The transparent container lets whatever is drawn behind this screen show through, and the
    // top bar holds only the back button.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    ScaleIconButton(onBack) {
                        Icon(Icons.Default.ArrowBack, "返回")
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
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // UserAvatar receives the empty string until an image is picked, and tapping it opens
            // the picker limited to image MIME types.
            UserAvatar(
                avatar = avatarBase64,
                modifier = Modifier
                    .size(88.dp)
                    .clickable { pickAvatar.launch("image/*") },
                corner = 16.dp
            )
            Text(
                "点头像选头像（可选）",
                style = MaterialTheme.typography.bodySmall,
                color = WinTextDark,
                modifier = Modifier.padding(top = 6.dp)
            )
            Spacer(Modifier.height(16.dp))

            // Name is the only required field and is held to a single line; the four persona
            // fields show up to four lines each.
            GlassOutlinedTextField(value = name, onValueChange = { name = it },
                label = { Text("角色名称 *") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            Spacer(Modifier.height(10.dp))
            GlassOutlinedTextField(value = appearance, onValueChange = { appearance = it },
                label = { Text("外貌") }, modifier = Modifier.fillMaxWidth(), maxLines = 4)
            Spacer(Modifier.height(10.dp))
            GlassOutlinedTextField(value = personality, onValueChange = { personality = it },
                label = { Text("性格") }, modifier = Modifier.fillMaxWidth(), maxLines = 4)
            Spacer(Modifier.height(10.dp))
            GlassOutlinedTextField(value = backstory, onValueChange = { backstory = it },
                label = { Text("背景故事") }, modifier = Modifier.fillMaxWidth(), maxLines = 4)
            Spacer(Modifier.height(10.dp))
            GlassOutlinedTextField(value = speakingStyle, onValueChange = { speakingStyle = it },
                label = { Text("说话风格") }, modifier = Modifier.fillMaxWidth(), maxLines = 4)

            // The message sits between the fields and the submit button.
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(error!!, color = MaterialTheme.colorScheme.error)
            }

            Spacer(Modifier.height(20.dp))

            // Blank persona fields are dropped and the rest are trimmed, one "label：value" per
            // line. If every field is blank the persona is sent empty. The name is
            // only checked for blankness and is sent untrimmed.
            ScaleButton(
                onClick = {
                    if (name.isBlank()) { error = "请输入名字"; return@ScaleButton }
                    val persona = listOf(
                        "长相" to appearance,
                        "性格" to personality,
                        "背景故事" to backstory,
                        "说话风格" to speakingStyle
                    ).filter { it.second.isNotBlank() }
                        .joinToString("\n") { "${it.first}：${it.second.trim()}" }
                    creating = true; error = null
                    scope.launch {
                        // The request runs off the main thread, and a blank avatar string is
                        // passed as null.
                        val result = withContext(Dispatchers.IO) {
                            Api.createAgent(token, name,
                                persona,
                                avatarBase64.ifBlank { null })
                        }
                        // Cleared before the result is checked, so the button re-enables on both
                        // success and failure. An error result counts as failure.
                        creating = false
                        // Only Success proceeds, and every other result shows the same generic
                        // message with no detail from the result.
                        if (result is ApiResult.Success) onCreated()
                        else error = "创建失败"
                    }
                },
                modifier = Modifier.fillMaxWidth(), enabled = !creating
            ) {
                // The label follows the creating flag, so it reads as in progress for the whole
                // request.
                Text(if (creating) "创建中..." else "创建")
            }
        }
    }
}
