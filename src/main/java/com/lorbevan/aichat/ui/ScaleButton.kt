/*
 * Provides buttons that shrink while pressed. Each one owns a MutableInteractionSource and passes
 * it both to the Material button, which emits press interactions, and to pressScale, which watches
 * them and animates a graphicsLayer scale. Sharing that one source is what ties the visual
 * feedback to real presses.
 */
package com.lorbevan.aichat.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer

/** 按下时略微缩小的蓝色按钮，内容与 Button 一样是 RowScope。 */
@Composable
fun ScaleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // The same source must go to both pressScale and Button; with separate sources the scale would
    // never see a press.
    val interactionSource = remember { MutableInteractionSource() }
    Button(
        onClick = onClick,
        modifier = modifier.pressScale(interactionSource, 0.96f),
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = WinBlue, contentColor = Color.White),
        interactionSource = interactionSource,
        content = content
    )
}

/** 按下时略微缩小的图标按钮。 */
@Composable
fun ScaleIconButton(
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    IconButton(
        onClick = onClick,
        modifier = Modifier.pressScale(interactionSource, 0.9f),
        interactionSource = interactionSource,
        content = content
    )
}

/** 按下时缩放到 pressedScale 倍。 */
@Composable
private fun Modifier.pressScale(interactionSource: MutableInteractionSource, pressedScale: Float): Modifier {
    val isPressed by interactionSource.collectIsPressedAsState()
    // animateFloatAsState eases between 1 and pressedScale instead of jumping; the label only
    // names the animation for tooling.
    val scale by animateFloatAsState(if (isPressed) pressedScale else 1f, label = "scale")
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}
