/*
 * Shows one form that switches between login and registration, with all field values kept in
 * remembered local state. Both action buttons go through submit, which marks the form busy and
 * clears messages before it starts the request on the composition's coroutine scope. Registration
 * first asks the server to email a code, then registers and logs in at once with the same
 * credentials. A successful login saves the session through AuthStore before the caller is
 * notified.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.AuthStore
import kotlinx.coroutines.launch

/** 登录 / 注册。登录成功后保存会话并交给 onLoggedIn。 */
@Composable
fun LoginScreen(onLoggedIn: (token: String, username: String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Field values survive a mode switch, so text typed while registering is still there after
    // switching back to login.
    var registering by remember { mutableStateOf(false) }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // While busy is true both action buttons are disabled, so a second submit cannot start while a
    // request runs.
    var busy by remember { mutableStateOf(false) }
    // error is shown in the theme's error colour and notice in grey; submit and the mode toggle
    // both clear them.
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }

    // Saves the session before calling onLoggedIn, so the stored token is already in place when
    // the caller moves on. On failure only the error message is set and nothing is saved.
    suspend fun login(acc: String, pwd: String) {
        when (val r = Api.login(acc, pwd)) {
            is ApiResult.Success -> {
                AuthStore.saveSession(context, r.data.token, r.data.username)
                onLoggedIn(r.data.token, r.data.username)
            }
            is ApiResult.Error -> error = r.message
        }
    }

    // The flags change at once on the click, before the coroutine starts, so the buttons disable
    // on the next frame. busy goes back to false only after block returns. The scope is tied to
    // this composition, so leaving the screen cancels a running request.
    fun submit(block: suspend () -> Unit) {
        busy = true; error = null; notice = null
        scope.launch { block(); busy = false }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(48.dp))
        Text(if (registering) "注册" else "登录", color = WinTextDark, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(20.dp))
        if (registering) {
            GlassOutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("邮箱") }, singleLine = true)
            Spacer(Modifier.height(8.dp))
            // Only checks that the email is not blank. The trimmed address is sent, and success
            // just shows a notice without changing mode.
            ScaleButton(onClick = {
                if (email.isBlank()) { error = "请输入邮箱"; return@ScaleButton }
                submit {
                    when (val r = Api.sendCode(email.trim())) {
                        is ApiResult.Success -> notice = "验证码已发送"
                        is ApiResult.Error -> error = r.message
                    }
                }
            }, Modifier.fillMaxWidth(), enabled = !busy) { Text("发送验证码") }
            Spacer(Modifier.height(8.dp))
            GlassOutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("验证码") }, singleLine = true)
            Spacer(Modifier.height(8.dp))
        }
        GlassOutlinedTextField(account, { account = it }, Modifier.fillMaxWidth(),
            label = { Text(if (registering) "用户名" else "用户名或邮箱") }, singleLine = true)
        Spacer(Modifier.height(8.dp))
        GlassOutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        // The spacer and text are emitted only when a message exists, so no space is reserved for
        // an empty message.
        error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
        notice?.let { Spacer(Modifier.height(8.dp)); Text(it, color = WinTextGray) }
        Spacer(Modifier.height(16.dp))
        ScaleButton(onClick = {
            val acc = account.trim()
            if (acc.isEmpty() || password.isEmpty() || (registering && (email.isBlank() || code.isBlank()))) {
                error = "请填写完整"; return@ScaleButton
            }
            submit {
                if (!registering) login(acc, password)
                else when (val r = Api.register(acc, password, email.trim(), code.trim())) {
                    is ApiResult.Success -> login(acc, password)
                    is ApiResult.Error -> error = r.message
                }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy) { Text(if (registering) "注册并登录" else "登录") }
        // The toggle clears the messages but keeps the typed text. It is not disabled while busy.
        TextButton(onClick = { registering = !registering; error = null; notice = null }) {
            Text(if (registering) "已有账号，去登录" else "没有账号？注册", color = WinBlue)
        }
    }
}
