/*
 * Builds the signed-in home screen as one composable that shows a single full-screen page, picked
 * by whichever of its remembered state variables is set, and falls back to a tabbed Scaffold when
 * none is set. Three effects keyed on the token load the profile and remark names, poll for
 * incoming calls every three seconds, and start the DM polling foreground service. Notification
 * taps arrive through DmNotifState.pendingOpen, which opens the matching DM and is then cleared.
 * Above any page it draws the incoming-call dialog and either the full call screen or a minimized
 * bubble, both driven by CallManager.state.
 */
package com.lorbevan.aichat.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.CallManager
import com.lorbevan.aichat.DmNotifState
import com.lorbevan.aichat.DmPollingService
import com.lorbevan.aichat.IncomingCall
import com.lorbevan.aichat.MeInfo
import com.lorbevan.aichat.Post
import com.lorbevan.aichat.RemarkStore
import com.lorbevan.aichat.UpdateInfo
import kotlinx.coroutines.delay
import androidx.compose.ui.platform.LocalContext

/**
 * Every background effect below is keyed on token, so a new token cancels the running effects and
 * starts them again, including the call polling loop.
 */
@Composable
fun HomeScreen(
    token: String, username: String, wallpaperIndex: Int,
    onWallpaperChanged: (Int) -> Unit,
    onUpdateFound: (UpdateInfo) -> Unit, onLogout: () -> Unit
) {
    val context = LocalContext.current
    var currentTab by remember { mutableStateOf(HomeTab.Home) }
    var openAgentChat by remember { mutableStateOf(false) }
    var agentPersona by remember { mutableStateOf<String?>(null) }
    var activeDm by remember { mutableStateOf<DmPeer?>(null) }
    var userProfileId by remember { mutableStateOf<Long?>(null) }
    var postDetail by remember { mutableStateOf<Post?>(null) }
    // Only changes to this counter matter: it goes up each time a post detail closes, and
    // SpaceScreen and HomeTabContent receive it so they can reload.
    var feedRefresh by remember { mutableStateOf(0) }
    var spaceUserId by remember { mutableStateOf<Long?>(null) }
    // True when the space is opened from the user's own tab and false when it is opened from
    // another user's profile card.
    var spaceIsOwner by remember { mutableStateOf(false) }
    var createAgent by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf(false) }
    var settings by remember { mutableStateOf(false) }
    // Stays null until getMe succeeds, so userAvatar is empty and no post counts as the user's own
    // until then.
    var profile by remember { mutableStateOf<MeInfo?>(null) }

    // ── 通话 ──
    val callState by CallManager.state.collectAsState()
    var incomingCall by remember { mutableStateOf<IncomingCall?>(null) }
    // Holds a call the user accepted while the microphone permission request is still open, so the
    // result callback knows which call to answer.
    var pendingAnswer by remember { mutableStateOf<IncomingCall?>(null) }
    var callMinimized by remember { mutableStateOf(false) } // 通话最小化成悬浮小窗，仍保持通话

    // 接听前需要麦克风权限：授权通过才真正接入
    val recordPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val c = pendingAnswer
        // Cleared before the result is checked so a later grant cannot answer this call again; a
        // denial only shows a toast and does not reject the call.
        pendingAnswer = null
        if (granted && c != null) {
            // The display name falls back to the username when the nickname is blank.
            CallManager.answerCall(c.callId, c.callerId, c.nickname.ifBlank { c.username }, c.avatar)
        } else if (!granted) {
            Toast.makeText(context, "需要麦克风权限才能通话", Toast.LENGTH_SHORT).show()
        }
    }
    // The result is ignored, and nothing on this screen depends on it.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Failures are silent: the profile stays null and the remark store is not loaded.
    LaunchedEffect(token) {
        val r = Api.getMe(token)
        if (r is ApiResult.Success) profile = r.data
        // 从云端拉取备注名
        val sr = Api.fetchRemarks(token)
        if (sr is ApiResult.Success) RemarkStore.load(sr.data)
    }

    // 全局来电监听：App任意页面都能接到
    LaunchedEffect(token) {
        CallManager.init(context, token)
        // Runs until the effect is cancelled, with the first check three seconds after start; it
        // skips polling during a call or while a dialog is already showing, so the caller on
        // screen is never replaced.
        while (true) {
            delay(3_000)
            if (!CallManager.isInCall() && incomingCall == null) {
                val r = Api.fetchIncomingCall(token)
                // A success with null data means there is no pending call.
                if (r is ApiResult.Success && r.data != null) incomingCall = r.data
            }
        }
    }

    // ── 全局 DM 通知轮询 ──
    LaunchedEffect(token) {
        // 启动前台服务
        try {
            // Any exception from starting the service is swallowed, so a refused start leaves this
            // screen working without the service.
            ContextCompat.startForegroundService(
                context,
                Intent(context, DmPollingService::class.java)
            )
        } catch (_: Exception) {}
        // Android 13+ 申请通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Only asked on Android 13 and later, the first versions with a runtime notification
            // permission.
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // 通知点击 → 自动定位到对应的私信
    val pendingDm by DmNotifState.pendingOpen.collectAsState()
    // Setting the flow back to null runs this effect again, but it does nothing then; the next tap
    // with a new value opens that DM.
    LaunchedEffect(pendingDm) {
        pendingDm?.let { p ->
            activeDm = DmPeer(p.id, p.name, p.avatar)
            DmNotifState.pendingOpen.value = null
        }
    }

    val userAvatar = profile?.avatar ?: ""

    // The order of this chain sets priority. For example, opening a profile from a DM sets
    // userProfileId while activeDm stays set, so the profile covers the DM, and going back shows
    // the DM again.
    if (createAgent) {
        CreateAgentScreen(token, { createAgent = false }, { createAgent = false })
    } else if (openAgentChat) {
        AgentChatPage(token, agentPersona, userAvatar, { openAgentChat = false })
    } else if (postDetail != null) {
        // If the profile is missing, its id falls back to -1, so ownership is false unless a
        // post's authorId is itself -1. Closing the post bumps feedRefresh so lists reload.
        PostDetailScreen(token, postDetail!!, postDetail!!.authorId == (profile?.id ?: -1L),
            { postDetail = null; feedRefresh++ },
            { uid -> userProfileId = uid })
    } else if (spaceUserId != null) {
        // 用户空间 = 该用户发的所有帖子
        SpaceScreen(token, spaceUserId!!, spaceIsOwner, feedRefresh,
            { spaceUserId = null },
            { post -> postDetail = post }
        )
    } else if (userProfileId != null) {
        // 用户资料卡 → 私信 / 用户空间
        UserProfileScreen(token, userProfileId!!,
            { userProfileId = null },
            { peer -> activeDm = peer; userProfileId = null },
            { spaceUserId = userProfileId; spaceIsOwner = false }
        )
    } else if (activeDm != null) {
        // 打开私信对话
        DmChatScreen(token, activeDm!!, userAvatar, { activeDm = null }, { uid -> userProfileId = uid })
    } else if (search) {
        // The last callback receives an agent persona picked from the results and opens the agent
        // chat with it.
        SearchScreen(token, { search = false }, {
            // 搜到用户 → 打开用户资料卡
            userProfileId = it; search = false
        }, {
            agentPersona = it; search = false; openAgentChat = true
        })
    } else if (settings) {
        // Settings can replace the profile through this callback, which also refreshes userAvatar
        // for the other pages.
        SettingsScreen(token, profile, wallpaperIndex, onWallpaperChanged, { profile = it }, onUpdateFound, { settings = false })
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { HomeTopBarTitle(currentTab) },
                    actions = { HomeTopBarActions(onSearch = { search = true }) },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = GlassWhite, titleContentColor = WinTextDark, actionIconContentColor = WinTextDark)
                )
            },
            bottomBar = {
                NavigationBar(containerColor = GlassWhite) {
                    HomeNavigationItems(currentTab = currentTab, onTabSelected = { currentTab = it })
                }
            },
            floatingActionButton = { ExtendedFloatingActionButton(text = { HomeFabText() }, icon = { HomeFabIcon() }, onClick = { createAgent = true }, containerColor = WinBlue, contentColor = Color.White) },
            containerColor = Color.Transparent
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Animates between tab contents whenever currentTab changes.
                Crossfade(targetState = currentTab, label = "tab") { tab ->
                    HomeTabContent(
                        tab = tab, token = token, username = username,
                        onLogout = onLogout, feedRefresh = feedRefresh,
                        onOpenPost = { postDetail = it }, onOpenAgentChat = { agentPersona = it; openAgentChat = true },
                        onOpenDm = { activeDm = it }, onOpenUserProfile = { userProfileId = it },
                        profile = profile, onOpenSettings = { settings = true },
                        onOpenSpace = { spaceUserId = it; spaceIsOwner = true }
                    )
                }
            }
        }
    }

    // ── 来电弹窗（App 任意页面都能弹）──
    if (incomingCall != null && !CallManager.isInCall()) {
        // Drawn after the page content, so it appears on top of whichever page is active.
        IncomingCallDialog(
            caller = incomingCall!!,
            onAnswer = {
                val cc = incomingCall; incomingCall = null
                if (cc != null) {
                    // If the permission is already granted, the call is answered at once without a
                    // permission request.
                    if (ContextCompat.checkSelfPermission(
                            context, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                        CallManager.answerCall(cc.callId, cc.callerId, cc.nickname.ifBlank { cc.username }, cc.avatar)
                    } else {
                        // Park the call until the permission result arrives; the recordPermission
                        // callback then answers it.
                        pendingAnswer = cc
                        recordPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            },
            onReject = {
                val cc = incomingCall; incomingCall = null
                cc?.let { CallManager.rejectCall(it.callId) }
            }
        )
    }

    // ── 通话界面（最大化）/ 悬浮小窗（最小化）── 都基于全局 callState，通话连续不断 ──
    when (callState.phase) {
        // Outgoing and active calls share one UI, and callMinimized chooses the full screen or the
        // bubble.
        CallManager.Phase.OUTGOING, CallManager.Phase.ACTIVE -> {
            if (callMinimized) {
                MinimizedCallBubble(
                    callState = callState,
                    onExpand = { callMinimized = false }
                )
            } else {
                // Hanging up also resets callMinimized so the next call opens full screen.
                CallScreen(
                    callState = callState,
                    onMinimize = { callMinimized = true },
                    onHangUp = { CallManager.hangUp(); callMinimized = false }
                )
            }
        }
        // Keyed on the phase, so the cleanup runs once each time the call enters ENDED.
        CallManager.Phase.ENDED -> {
            // 已挂断 → 1.2s 后自动清场
            LaunchedEffect(callState.phase) {
                // Any error message appears before the 1.2 second pause.
                callState.error?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                delay(1_200)
                callMinimized = false
                // callMinimized is reset just before dismiss so the next call starts maximized.
                CallManager.dismiss()
            }
        }
        else -> {}
    }
}
