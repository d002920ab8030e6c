/*
 * Shows a search screen with one text field and two tabs, one for users and one for AI characters,
 * and lists whatever matches the typed keyword. Several remembered state values (tab, query, both
 * result lists, loading) drive everything. A LaunchedEffect watches the query and tab, fetches
 * results for the active tab, and writes them into state. The body then picks between a spinner, a
 * prompt, an empty-result message or a clickable list. Tapping a row passes a user id or a
 * character name to the caller's navigation callbacks.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.CharacterInfo
import com.lorbevan.aichat.UserInfo

/**
 * Takes the auth token for the user search, plus callbacks for leaving the screen and opening a
 * result.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun SearchScreen(
    token: String,
    onBack: () -> Unit,
    onOpenUserProfile: (Long) -> Unit,
    onOpenAiChat: (String) -> Unit
) {
    // Tab index 0 selects users and any other value selects AI characters, both in the effect and
    // in the body.
    var tab by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    var userResults by remember { mutableStateOf<List<UserInfo>>(emptyList()) }
    var aiResults by remember { mutableStateOf<List<CharacterInfo>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }

    // Because query and tab are the keys, every keystroke or tab switch restarts the effect, and
    // Compose cancels the previous run.
    LaunchedEffect(query, tab) {
        // The trimmed text is what is sent and matched, so typing "ali " searches for "ali".
        val q = query.trim()
        // Blank or whitespace-only input clears both lists and the spinner without making any
        // request.
        if (q.isBlank()) { userResults = emptyList(); aiResults = emptyList(); loading = false; return@LaunchedEffect }
        loading = true
        // Only the active tab's list is refreshed, and switching tabs re-runs the effect for the
        // other one.
        if (tab == 0) {
            // An Error result becomes an empty list, so a failed request shows the same message as
            // no matches.
            when (val r = Api.searchUsers(token, q)) {
                is ApiResult.Success -> userResults = r.data
                is ApiResult.Error -> userResults = emptyList()
            }
            loading = false
        } else {
            // Characters are not searched on the server: the full list is fetched each time and
            // filtered locally by case-insensitive substring, so "ali" matches "Alice".
            when (val r = Api.fetchCharacters()) {
                is ApiResult.Success -> aiResults = r.data.filter { it.name.contains(q, ignoreCase = true) }
                is ApiResult.Error -> aiResults = emptyList()
            }
            loading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("搜索 \uD83D\uDD0D") },
                navigationIcon = { FrutigerBackButton(onClick = onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = GlassWhite,
                    navigationIconContentColor = WinTextDark,
                    titleContentColor = WinTextDark
                )
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.padding(top = 4.dp))
            GlassOutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("输入关键词...") },
                singleLine = true
            )
            Spacer(Modifier.padding(top = 8.dp))
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("用户") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("AI 角色") })
            }
            Spacer(Modifier.padding(top = 8.dp))
            // While loading is true the spinner replaces every other state, including stale
            // results.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // This checks the untrimmed query, but whitespace-only text is blank too, so it
                // agrees with the effect's early return.
                if (query.isBlank()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("输入关键词搜索", color = WinTextGray)
                    }
                } else if (tab == 0) {
                    if (userResults.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("没有找到用户", color = WinTextGray)
                        }
                    } else {
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Lazy list keys must be unique, so this relies on user ids not
                            // repeating in one result.
                            items(userResults, key = { it.id }) { u ->
                                WaterbubbleListItem(
                                    leading = { WaterbubbleAvatar(u.avatar, u.displayName.take(1)) },
                                    headline = { Text(u.displayName) },
                                    supporting = { Text("@${u.username}") },
                                    modifier = Modifier.combinedClickable(onClick = { onOpenUserProfile(u.id) }),
                                    trailing = { WaterbubbleChevron() }
                                )
                            }
                        }
                    }
                } else {
                    if (aiResults.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("没有找到角色", color = WinTextGray)
                        }
                    } else {
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Character names serve both as list keys and as the value handed to
                            // onOpenAiChat, so they must be unique within the results.
                            items(aiResults, key = { it.name }) { c ->
                                WaterbubbleListItem(
                                    leading = { WaterbubbleAvatar(c.avatar, c.name.take(1)) },
                                    headline = { Text(c.name) },
                                    trailing = { WaterbubbleChevron() },
                                    modifier = Modifier.combinedClickable(onClick = { onOpenAiChat(c.name) })
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
