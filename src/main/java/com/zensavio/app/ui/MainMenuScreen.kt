/*
 * Draws a launcher main menu: a bold title, a dimmer subtitle and two pill-shaped buttons stacked
 * in the middle of the screen. The function keeps no state, and each button only calls the lambda
 * its caller passed in, so what happens on a click is decided entirely by the caller. Both buttons
 * use the same width, height and shape, so they line up as a pair.
 */
package com.zensavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MainMenuScreen(
    onSelectStoryClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    // 全屏 Box，在中间把按钮竖向排列
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The outer Box centers this Column as a whole, and Top arrangement keeps its children
        // packed together so the Spacers alone set the gaps between them.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // 游戏 Logo 或标题部分
            Text(
                text = "VN Launcher",
                color = MaterialTheme.colors.primary,
                fontSize = 48.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp
            )

            // The color comes from the theme's onBackground at 70% opacity rather than a fixed
            // color, so it follows whichever palette is active.
            Text(
                text = "视觉小说启动器",
                color = MaterialTheme.colors.onBackground.copy(alpha = 0.7f),  // 70% 不透明度
                fontSize = 16.sp,
            )

            // The 48dp gap here is three times the 16dp gap between the buttons, which sets the
            // title block apart from the actions.
            Spacer(modifier = Modifier.height(48.dp))

            // 第一个按钮：读档/选游戏
            Button(
                onClick = onSelectStoryClick,
                modifier = Modifier
                    .width(240.dp)
                    .height(56.dp),
                shape = RoundedCornerShape(50), // 胶囊按钮，类似圆弧
            ) {
                Text(
                    text = "开始游戏 / 读档",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 第二个按钮：系统设置
            OutlinedButton(
                onClick = onSettingsClick,
                modifier = Modifier
                    .width(240.dp)
                    .height(56.dp),
                shape = RoundedCornerShape(50)
            ) {
                // This label matches the first button's text style, so only the outlined look
                // marks this button as the secondary action.
                Text(
                    text = "系统设置",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
