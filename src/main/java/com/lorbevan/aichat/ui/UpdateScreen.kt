/*
 * Renders a full-screen update prompt and a compact download banner, both driven by the shared
 * UpdateManager.progress state flow. UpdateScreen collects that flow and switches its lower
 * section on the phase. IDLE and ERROR offer a button that calls UpdateManager.start, DOWNLOADING
 * shows percent, sizes and speed, and PROCESSING shows a spinner. DONE triggers installFromCache
 * automatically and also offers a manual install button. DownloadBanner reads the same flow and
 * appears only during DOWNLOADING or PROCESSING, so progress stays visible after the user sends
 * the download to the background.
 */
package com.lorbevan.aichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lorbevan.aichat.UpdateInfo
import com.lorbevan.aichat.UpdateManager

@Composable
fun UpdateScreen(
    updateInfo: UpdateInfo,
    onBackground: () -> Unit,
) {
    val context = LocalContext.current
    // collectAsState recomposes on every emission, so phase, sizes and speed below all come from
    // the same snapshot.
    val progress by UpdateManager.progress.collectAsState()

    // Start the install automatically once the download has finished
    val phase = progress.phase
    LaunchedEffect(phase) {
        // Keyed on the phase, so this runs once each time the phase becomes DONE, including when
        // the screen opens already in DONE; later progress updates within DONE do not reinstall.
        // 只看本次的 key：若读当前值，上一阶段的 effect 晚启动时也会装一次（装两次）。
        if (phase == UpdateManager.Phase.DONE) {
            UpdateManager.installFromCache(context)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text("发现新版本", style = MaterialTheme.typography.headlineSmall, color = WinTextDark)
            Spacer(Modifier.height(8.dp))
            Text("版本 ${updateInfo.versionName}（code ${updateInfo.versionCode}）", color = WinTextGray)
            Spacer(Modifier.height(8.dp))
            Text(updateInfo.note, style = MaterialTheme.typography.bodyMedium, color = WinTextDark)
            Spacer(Modifier.height(24.dp))

            when (progress.phase) {
                UpdateManager.Phase.IDLE -> {
                    ScaleButton(
                        onClick = { UpdateManager.start(context, updateInfo) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("立即更新") }
                }
                UpdateManager.Phase.DOWNLOADING -> {
                    // The total > 0 guard avoids dividing by zero while the size is unknown,
                    // showing 0 instead; e.g. 5242880 of 20971520 bytes gives
                    // 5242880*100f/20971520 = 25.
                    val pct = if (progress.total > 0) {
                        (progress.downloaded * 100f / progress.total).toInt()
                    } else 0
                    // The lambda form recomputes the fraction with the same zero guard, so an
                    // unknown total draws an empty bar rather than NaN.
                    LinearProgressIndicator(
                        progress = { if (progress.total > 0) progress.downloaded.toFloat() / progress.total else 0f },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    // Before the total is known, this reads "0% … / 0.0 MB", because total is
                    // still 0.
                    Text("$pct%  ${fmtMb(progress.downloaded)} / ${fmtMb(progress.total)}", style = MaterialTheme.typography.bodyLarge, color = WinTextDark)
                    Text("速度 ${fmtMb(progress.speed)}/s", style = MaterialTheme.typography.bodySmall, color = WinTextGray)
                    Spacer(Modifier.height(12.dp))
                    // This only invokes onBackground; nothing here stops the download, so the
                    // banner keeps tracking it while the phase stays DOWNLOADING.
                    TextButton(onClick = onBackground) { Text("后台下载") }
                }
                UpdateManager.Phase.PROCESSING -> {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(8.dp))
                    Text("正在校验...", color = WinTextDark)
                }
                UpdateManager.Phase.DONE -> {
                    Text("下载完成，正在安装...", color = WinTextDark)
                    Spacer(Modifier.height(12.dp))
                    // The button calls the same installFromCache as the automatic effect, so the
                    // user can start the install again without leaving DONE.
                    ScaleButton(
                        onClick = { UpdateManager.installFromCache(context) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("确认安装") }
                }
                UpdateManager.Phase.ERROR -> {
                    // A null error falls back to the generic failure text.
                    Text(progress.error ?: "更新失败", color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // Retry reuses the same updateInfo and the same start call as the IDLE button.
                    ScaleButton(
                        onClick = { UpdateManager.start(context, updateInfo) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("重试") }
                }
            }
        }
    }
}

@Composable
fun DownloadBanner(onTap: () -> Unit, modifier: Modifier = Modifier) {
    val progress by UpdateManager.progress.collectAsState()
    // Returning early emits no UI, so the IDLE, DONE and ERROR phases leave no banner and no
    // clickable area.
    if (progress.phase != UpdateManager.Phase.DOWNLOADING &&
        progress.phase != UpdateManager.Phase.PROCESSING) return

    Surface(
        modifier = modifier.fillMaxWidth().clickable(onClick = onTap),
        color = GlassWhite,
        shadowElevation = 4.dp,
    ) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.Start) {
            // This uses the same zero-guarded percent as UpdateScreen, so both views show the same
            // integer for one snapshot.
            val pct = if (progress.total > 0) {
                (progress.downloaded * 100f / progress.total).toInt()
            } else 0
            Text("更新下载中 $pct%", style = MaterialTheme.typography.bodyMedium, color = WinTextDark)
            Spacer(Modifier.height(4.dp))
            LinearProgressIndicator(
                progress = { if (progress.total > 0) progress.downloaded.toFloat() / progress.total else 0f },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

private fun fmtMb(bytes: Long): String {
    // The value is divided by 1024 twice, so 1572864 bytes prints "1.5 MB". String.format uses the
    // default locale, so the decimal separator can be a comma.
    return "%.1f MB".format(bytes / 1024.0 / 1024.0)
}
