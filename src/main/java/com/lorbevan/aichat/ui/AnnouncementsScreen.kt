/*
 * Shows the home screen with announcements above a post feed. When it enters composition, and
 * again whenever token or feedRefresh changes, it fetches announcements and then the feed through
 * Api, storing the results in remembered state. A centred spinner shows only until the first load
 * completes. After that, a lazy list shows each section, with a placeholder card when the section
 * is empty. Deleting a post removes it from the local list without refetching.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.Announcement
import com.lorbevan.aichat.Api
import com.lorbevan.aichat.ApiResult
import com.lorbevan.aichat.Post

// ══════════════════ 首页 ══════════════════

@Composable
fun HomeScreenContent(token: String, feedRefresh: Int, onOpenDetail: (Post) -> Unit) {
    // Remembered state survives recomposition. All three values start empty or true, so the first
    // frame always shows the spinner.
    var ann by remember { mutableStateOf<List<Announcement>>(emptyList()) }
    var feed by remember { mutableStateOf<List<Post>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Failed requests keep the previous content
    suspend fun load() {
        // The two requests run one after the other in the same coroutine, so the feed request
        // waits for the announcements request to finish.
        when (val r = Api.fetchAnnouncements()) {
            is ApiResult.Success -> ann = r.data
            is ApiResult.Error -> {}
        }
        when (val f = Api.fetchFeed(token)) {
            is ApiResult.Success -> feed = f.data
            is ApiResult.Error -> {}
        }
        // This is reached after both requests return, whether or not they succeeded. Nothing sets
        // loading back to true, so later reloads keep showing the old lists instead of the
        // spinner.
        loading = false
    }

    // Changing either key cancels any running load and starts a new one. For example, bumping
    // feedRefresh from 0 to 1 refetches both lists with the same token.
    LaunchedEffect(token, feedRefresh) { load() }

    if (loading) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item("ann-title") {
                SectionTitle("\uD83D\uDCE2 最新公告") // 📢
            }
            // The list is also empty when the first announcements fetch failed, because an error
            // leaves the initial empty list in place.
            if (ann.isEmpty()) {
                item("ann-empty") {
                    GlassInfoCard(text = "暂无公告", textColor = WinTextDark, backgroundColor = GlassWhiteSoft)
                }
            } else {
                // These items have no key, so Compose tracks them by their position in the list.
                items(ann.size) { i -> AnnouncementCard(ann[i]) }
            }
            item("feed-title") {
                Spacer(modifier = Modifier.height(8.dp))
                SectionTitle("\uD83D\uDCF0 最新动态") // 📰
            }
            if (feed.isEmpty()) {
                item("feed-empty") {
                    GlassInfoCard(text = "暂无动态", textColor = WinTextDark, backgroundColor = GlassWhiteSoft)
                }
            } else {
                // Keyed by post id, so ids must be unique within the feed. The callback removes the
                // deleted post from the feed.
                items(feed, key = { it.id }) { post ->
                    PostCard(token, post, false, onOpenDetail) {
                        // The post is removed only from local state. The next reload replaces the
                        // feed with whatever the server returns.
                        feed = feed.filter { it.id != post.id }
                    }
                }
            }
        }
    }
}

@Composable
private fun AnnouncementCard(ann: Announcement) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = GlassWhiteSoft
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Title, content and date are shown exactly as received. The date string is not
            // formatted here.
            Text(text = ann.title, color = WinTextDark, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(6.dp))
            Text(text = ann.content, color = WinTextDark, style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = ann.date, color = WinTextGray, style = MaterialTheme.typography.labelSmall)
        }
    }
}
