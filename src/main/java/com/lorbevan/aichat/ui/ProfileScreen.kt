/*
 * Renders a scrollable profile page from a username and an optional MeInfo, and uses placeholder
 * text wherever profile data is null or blank. ProfileScreen derives its display strings once at
 * the top of each composition. It then lays out a centered avatar header, a signature line,
 * optional detail rows built by the private InfoRow helper, an optional daily usage line and three
 * full-width buttons. The screen holds no state of its own except the remembered scroll position.
 * Every action goes back to the caller through the onOpenSpace, onOpenSettings and onLogout
 * lambdas.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.lorbevan.aichat.MeInfo

/**
 * Profile is nullable, and every field read below goes through a safe call, so passing null never
 * throws; it only hides the optional sections.
 */
@Composable
fun ProfileScreen(
    token: String,
    username: String,
    profile: MeInfo?,
    onOpenSettings: () -> Unit,
    onLogout: () -> Unit,
    onOpenSpace: () -> Unit
) {
    // A blank nickname counts as missing. For example, nickname "  " with username "amy" shows
    // "amy" as the headline.
    val nickname = profile?.nickname?.takeIf { it.isNotBlank() } ?: username
    // orEmpty turns null into "", so the later isNotBlank checks treat null and blank the same
    // way.
    val signature = profile?.signature.orEmpty()
    val ipLocation = profile?.ipLocation.orEmpty()
    // Gender, company and address stay nullable and are tested with isNullOrBlank where they are
    // used.
    val gender = profile?.gender
    val company = profile?.company
    val address = profile?.address

    // verticalScroll comes before padding, so the 24.dp inset lies inside the scrolled content
    // rather than around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(16.dp))

        // ── 头像与昵称（居中） ────────────────
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With no profile, the avatar gets an empty Base64 string.
            UserAvatar(
                avatar = profile?.avatar.orEmpty(),
                modifier = Modifier.size(96.dp),
                corner = 24.dp
            )

            Spacer(Modifier.height(12.dp))

            Text(
                nickname,
                color = WinTextDark,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(Modifier.height(2.dp))
            // The @username line is always shown, even when the nickname above has already fallen
            // back to the same username.
            Text(
                "@$username",
                color = WinTextGray,
                style = MaterialTheme.typography.bodyMedium
            )

            // The spacer is inside the condition, so an empty or whitespace-only location leaves
            // no gap.
            if (ipLocation.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Place, contentDescription = null, modifier = Modifier.size(14.dp), tint = WinTextGray)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "IP属地：$ipLocation",
                        color = WinTextGray,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // A non-blank signature is wrapped in corner brackets, so "hi" becomes 「hi」. Otherwise a
        // fixed placeholder sentence is shown.
        Text(
            text = signature.takeIf { it.isNotBlank() }?.let { "「$it」" } ?: "这个人很懒，还没有写简介。",
            color = WinTextGray,
            style = MaterialTheme.typography.bodyMedium
        )

        // ── 资料字段行 (仅在对应字段非空时展示) ─────────
        if (!gender.isNullOrBlank()) {
            // Each row's spacer sits inside its own condition, so absent fields leave no blank
            // space. The first row gets 10.dp and the others get 6.dp.
            Spacer(Modifier.height(10.dp))
            InfoRow(icon = Icons.Default.Person, text = "性别：$gender")
        }
        if (!company.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            InfoRow(icon = Icons.Default.Home, text = "公司：$company")
        }
        if (!address.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            InfoRow(icon = Icons.Default.Place, text = "地址：$address")
        }

        // ── 今日用量 ──────
        if (profile != null && profile.messageLimit > 0) {
            // The guard hides this line when the limit is 0 or below. With a count of 3 and a
            // limit of 20, it reads 今日用量 3 / 20.
            Spacer(Modifier.height(16.dp))
            Text(
                text = "今日用量 ${profile.messageCount} / ${profile.messageLimit}",
                color = WinTextGray,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        Spacer(Modifier.height(20.dp))

        // ── 功能按钮 ────────────────────────────────────────
        ScaleButton(
            onClick = onOpenSpace,
            modifier = Modifier.fillMaxWidth()
        ) { Text("打开资料页") }
        Spacer(Modifier.height(10.dp))
        // The buttons only invoke the caller's lambdas. This screen itself neither navigates nor
        // touches the token.
        ScaleButton(
            onClick = onOpenSettings,
            modifier = Modifier.fillMaxWidth()
        ) { Text("设置") }
        Spacer(Modifier.height(10.dp))
        ScaleButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth()
        ) { Text("退出登录") }

        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Idle",
                color = WinTextGray,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Lays out one detail row: a 16.dp gray icon, an 8.dp gap, then dark body text. The icon's
 * contentDescription is null, so the text alone carries the meaning for accessibility.
 */
@Composable
private fun InfoRow(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = WinTextGray)
        Spacer(Modifier.width(8.dp))
        Text(text, color = WinTextDark, style = MaterialTheme.typography.bodyMedium)
    }
}
