/*
 * Shows a settings screen that swaps between a settings home list and a profile edit form, chosen
 * by the showEdit flag. The edit form's fields start from the passed profile and are held in
 * remembered state. The save, avatar-pick and update-check actions each launch a coroutine in the
 * composition's scope. Those coroutines call saveProfile, loadAvatar and checkForUpdateAndNotify,
 * passing the state holders themselves rather than their values. Wallpaper choice is not stored
 * here: each tile reports its index through onWallpaperChanged, and the parent feeds the current
 * value back as wallpaperIndex.
 */
package com.lorbevan.aichat.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.MeInfo
import com.lorbevan.aichat.UpdateInfo
import com.lorbevan.aichat.Wallpapers
import kotlinx.coroutines.launch

/**
 * The OptIn covers TopAppBar, which Material3 marks experimental. The caller owns every lasting
 * value: token is used only when handing off to saveProfile, and wallpaperIndex only marks which
 * tile is selected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    token: String,
    profile: MeInfo?,
    wallpaperIndex: Int,
    onWallpaperChanged: (Int) -> Unit,
    onProfileUpdated: (MeInfo?) -> Unit,
    onUpdateFound: (UpdateInfo) -> Unit,
    onBack: () -> Unit
) {
    val ctx = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    val showEdit = remember { mutableStateOf(false) }
    // These remember calls take no key, so each field copies profile's value only on first
    // composition. If profile is null at first and arrives later, the fields stay empty until this
    // screen leaves composition and returns.
    val nickname = remember { mutableStateOf(profile?.nickname ?: "") }
    val avatarBase64 = remember { mutableStateOf(profile?.avatar ?: "") }
    val signature = remember { mutableStateOf(profile?.signature ?: "") }
    // takeIf turns a blank gender into null, so null, "" or "  " all fall back to "保密", while "男"
    // is kept as it is.
    val gender = remember { mutableStateOf(profile?.gender?.takeIf { it.isNotBlank() } ?: "保密") }
    val company = remember { mutableStateOf(profile?.company ?: "") }
    val address = remember { mutableStateOf(profile?.address ?: "") }
    // When true, this opens the gender DropdownMenu. The clickable Box sets it, and
    // onDismissRequest clears it.
    val genderExpanded = remember { mutableStateOf(false) }
    // While true, the save button is disabled and SaveButtonContent is told a save is running.
    val saving = remember { mutableStateOf(false) }
    // A non-null message is shown above the buttons, and null hides that line.
    val error = remember { mutableStateOf<String?>(null) }
    val checkingUpdate = remember { mutableStateOf(false) }

    // GetContent gives a null uri when the picker is cancelled, and that case does nothing. The
    // avatar decode runs in the composition's scope, so it is cancelled if this screen leaves
    // composition.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            coroutineScope.launch {
                loadAvatar(ctx, uri, avatarBase64)
            }
        }
    }

    // The Scaffold container is transparent, so whatever is drawn beneath this screen shows
    // through around the glass-coloured top bar.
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
                    titleContentColor = WinTextDark
                )
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        if (showEdit.value) {
            // Modifier order matters here. The Scaffold padding is applied outside the scroll, so
            // content never slides under the top bar. The inner 20dp padding is applied inside the
            // scroll, so it moves with the content.
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Avatar
                UserAvatar(
                    avatarBase64.value,
                    Modifier.size(96.dp).clickable { pickAvatar.launch("image/*") },
                    16.dp
                )
                // Only the avatar image is clickable. This hint text has no click handler of its
                // own.
                Text("点击更换头像", color = WinTextDark, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))

                Spacer(Modifier.height(16.dp))
                GlassOutlinedTextField(
                    value = nickname.value,
                    onValueChange = { nickname.value = it },
                    label = { Text("显示名称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(10.dp))
                GlassOutlinedTextField(
                    value = signature.value,
                    onValueChange = { signature.value = it },
                    label = { Text("个性签名") },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 4
                )
                Spacer(Modifier.height(10.dp))
                // A plain label stands in for the text field label that the other inputs get from
                // GlassOutlinedTextField.
                Text("性别", color = WinTextGray, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
                // The Box acts as a read-only field: tapping it only opens the menu. The clip
                // comes before clickable, so the ripple stays inside the rounded 6dp shape.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .border(1.dp, WinTextGray, RoundedCornerShape(6.dp))
                        .clickable { genderExpanded.value = true }
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // The weight on the text pushes the dropdown arrow to the right edge of
                        // the row.
                        Text(gender.value, modifier = Modifier.weight(1f), color = WinTextDark, style = MaterialTheme.typography.bodyLarge)
                        Icon(Icons.Default.ArrowDropDown, contentDescription = "选择性别", tint = WinTextGray)
                    }
                }
                // The menu is composed on every pass, but it only shows while genderExpanded is
                // true. GenderOptions receives both holders, the chosen value and the open flag.
                DropdownMenu(
                    expanded = genderExpanded.value,
                    onDismissRequest = { genderExpanded.value = false }
                ) {
                    GenderOptions(gender, genderExpanded)
                }
                Spacer(Modifier.height(10.dp))
                GlassOutlinedTextField(
                    value = company.value,
                    onValueChange = { company.value = it },
                    label = { Text("公司") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(10.dp))
                GlassOutlinedTextField(
                    value = address.value,
                    onValueChange = { address.value = it },
                    label = { Text("地址") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The spacer sits inside the let block, so no gap is reserved when there is no
                // error.
                error.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error)
                }

                Spacer(Modifier.height(20.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // saving is set and the old error cleared before the coroutine starts. The
                    // button becomes disabled on the next recomposition, and a stale message
                    // vanishes while the request runs. saveProfile gets showEdit, error and saving
                    // so it can write the outcome back into this screen's state.
                    ScaleButton(
                        onClick = {
                            saving.value = true
                            error.value = null
                            coroutineScope.launch {
                                saveProfile(
                                    token, onProfileUpdated, nickname, avatarBase64, signature,
                                    gender, company, address, showEdit, error, saving
                                )
                            }
                        },
                        enabled = !saving.value,
                        modifier = Modifier.weight(1f)
                    ) { SaveButtonContent(saving.value) }
                    // Cancel only hides the form. The field holders are remembered at the top of
                    // SettingsScreen, not inside this branch, so unsaved edits are still there
                    // when Edit is opened again.
                    ScaleButton(
                        onClick = { showEdit.value = false },
                        modifier = Modifier.weight(1f)
                    ) { Text("取消") }
                }
            }
        } else {
            // 设置主页
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                SectionHeader("资料")
                // This is the only way into the edit form. The form is left through Cancel, or
                // through whatever saveProfile does with showEdit.
                SettingRow("编辑资料", onClick = { showEdit.value = true })

                Spacer(Modifier.height(12.dp))
                SectionHeader("外观")
                Text("壁纸", color = WinTextDark, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 4.dp))
                // The row holds one fixed item keyed "white", then one item for each entry in
                // Wallpapers.list. With three wallpapers it shows four tiles. WallpaperItem
                // receives list positions 0, 1 and 2 as index.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    item(key = "white") {
                        WhiteWallpaperItem(wallpaperIndex, onWallpaperChanged)
                    }
                    items(Wallpapers.list.size) { index ->
                        WallpaperItem(index, wallpaperIndex, onWallpaperChanged)
                    }
                }
                Spacer(Modifier.height(16.dp))
                // These rows pass a value but no onClick, so they only display text and do not
                // respond to taps.
                SettingRow("主题", value = "浅色")
                SettingRow("字体", value = "微软雅黑")

                Spacer(Modifier.height(12.dp))
                SectionHeader("关于")
                // The flag is set synchronously before launching, so repeated taps start only one
                // check. checkingUpdate is passed to checkForUpdateAndNotify along with the
                // other arguments.
                SettingRow("检查更新", onClick = {
                    if (!checkingUpdate.value) {
                        checkingUpdate.value = true
                        coroutineScope.launch {
                            // The check runs in the composition's scope, so leaving this screen
                            // cancels it. The coroutine is responsible for clearing
                            // checkingUpdate.
                            checkForUpdateAndNotify(ctx, checkingUpdate, onUpdateFound)
                        }
                    }
                })
            }
        }
    }
}

/**
 * This draws a small grey caption that groups the setting rows below it.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(title, color = WinTextGray, style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(vertical = 6.dp))
}

/**
 * The click is added before fillMaxWidth and padding, so the whole padded row, not just the label,
 * takes the tap. When onClick is null, an empty Modifier is used and the row is inert. The
 * weighted Spacer pushes an optional value to the right edge.
 */
@Composable
private fun SettingRow(label: String, value: String? = null, onClick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(label, color = WinTextDark, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.weight(1f))
        if (value != null) {
            Text(value, color = WinTextGray, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * A public tile shared by the wallpaper items. When selected is true, the tile gets a 3dp WinBlue
 * border and a WinBlue label. Otherwise it gets a 1dp faint border and a dark label. The caller
 * supplies the preview through content.
 */
@Composable
fun WallpaperThumb(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The same RoundedCornerShape(10.dp) is given to clip and border. The clip comes before
        // clickable, so the preview, border and ripple all follow the rounded corners.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(if (selected) 3.dp else 1.dp, if (selected) WinBlue else Color(0x22000000), RoundedCornerShape(10.dp))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
        Text(label, color = if (selected) WinBlue else WinTextDark, style = MaterialTheme.typography.labelSmall)
    }
}
