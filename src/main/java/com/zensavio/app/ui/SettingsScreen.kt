/*
 * A settings page for a story reader that reads and writes the StoryViewModel's settings fields
 * directly, calling saveSettings right after every change. A system content picker is launched
 * from here, and the Uri it returns is passed to importStoryZip. Each option row has one button
 * per choice, and a choice is highlighted in the theme primary color only when the stored value
 * equals it; the others are gray. The left-hand flag sets which edge the whole column lines up
 * against. While isImporting is true, a dimmed overlay with a spinner is drawn over the column
 * inside the same Box.
 */
package com.zensavio.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zensavio.app.viewmodel.StoryViewModel

@Composable
fun SettingsScreen(
    viewModel: StoryViewModel,
    onBack: () -> Unit
) {
    // Read during composition, so the alignment is picked again on each recomposition; true lines
    // every child up at the start edge, false at the end edge.
    val isLeftHand = viewModel.isLeftHandMode.value
    val alignment = if (isLeftHand) Alignment.Start else Alignment.End

    // 版本信息弹窗状态
    var showAppInfoDialog by remember { mutableStateOf(false) }

    // 文件选择器启动器
    val zipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // Only a non-null Uri is passed on, because GetContent returns null when the user
            // backs out of the picker without choosing a file.
            viewModel.importStoryZip(uri)
        }
    }

    // The Box stacks its children in order, so the import overlay declared after the Column is
    // drawn on top of it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // verticalScroll comes before padding, so the 32dp padding sits inside the scrolling
        // content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = alignment
        ) {
            
            // 版本信息弹窗
            if (showAppInfoDialog) {
                // The dialog is declared inside the Column but opens in its own window, so it does
                // not change the Column's layout. Both the outside-tap dismiss and the close
                // button clear the same flag.
                AlertDialog(
                    onDismissRequest = { showAppInfoDialog = false },
                    confirmButton = {
                        TextButton(onClick = { showAppInfoDialog = false }) {
                            Text("关闭")
                        }
                    },
                    title = { Text("关于应用") },
                    text = { 
                        Text("版本: v1.5.4") 
                    }
                )
            }

            Text("游戏设置 & 导入", color = MaterialTheme.colors.primary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(32.dp))

            // 导入功能
            Button(
                onClick = { zipLauncher.launch("*/*") }, // 打开查找面板
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = Color(0xFF4CAF50), // Material Green 

                    contentColor = Color.White
                ),
                modifier = Modifier.height(56.dp)
            ) {
                Text("导入加密故事包 (.zip)", fontSize = 18.sp)
            }

            Spacer(modifier = Modifier.height(32.dp))
            
            // 操作方式设置
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("操作习惯：", color = MaterialTheme.colors.onBackground, fontSize = 18.sp)
                Spacer(modifier = Modifier.width(16.dp))
                
                // The flag is assigned before saveSettings is called, so the new value is already
                // in place when the save runs. The other setting rows follow the same order.
                Button(
                    onClick = { viewModel.isLeftHandMode.value = true; viewModel.saveSettings() },
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(backgroundColor = if (viewModel.isLeftHandMode.value) MaterialTheme.colors.primary else Color.Gray)
                ) {
                    Text("左手", fontSize = 16.sp)
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The two conditions are exact opposites of one boolean, so exactly one of Left
                // and Right is highlighted at any time.
                Button(
                    onClick = { viewModel.isLeftHandMode.value = false; viewModel.saveSettings() },
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(backgroundColor = if (!viewModel.isLeftHandMode.value) MaterialTheme.colors.primary else Color.Gray)
                ) {
                    Text("右手", fontSize = 16.sp)
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 屏幕常亮设置
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("屏幕常亮：", color = MaterialTheme.colors.onBackground, fontSize = 18.sp)
                Spacer(modifier = Modifier.width(16.dp))
                
                // Same two-button pattern as the hand setting, applied to keepScreenOn.
                Button(
                    onClick = { viewModel.keepScreenOn.value = true; viewModel.saveSettings() },
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(backgroundColor = if (viewModel.keepScreenOn.value) MaterialTheme.colors.primary else Color.Gray)
                ) {
                    Text("开启", fontSize = 16.sp)
                }
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = { viewModel.keepScreenOn.value = false; viewModel.saveSettings() },
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(backgroundColor = if (!viewModel.keepScreenOn.value) MaterialTheme.colors.primary else Color.Gray)
                ) {
                    Text("关闭", fontSize = 16.sp)
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            
            // 日间/夜间模式设置
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("界面主题：", color = MaterialTheme.colors.onBackground, fontSize = 18.sp)
                Spacer(modifier = Modifier.width(16.dp))
                
                // Here the first button (day) writes false and the second (night) writes true, the
                // reverse of the button order in the rows above.
                Button(
                    onClick = { viewModel.isDarkMode.value = false; viewModel.saveSettings() },
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(backgroundColor = if (!viewModel.isDarkMode.value) MaterialTheme.colors.primary else Color.Gray)
                ) {
                    Text("日间", fontSize = 16.sp)
                }
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = { viewModel.isDarkMode.value = true; viewModel.saveSettings() },
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(backgroundColor = if (viewModel.isDarkMode.value) MaterialTheme.colors.primary else Color.Gray)
                ) {
                    Text("夜间", fontSize = 16.sp)
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            
            // 跳过速度设置
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("跳过速度：", color = MaterialTheme.colors.onBackground, fontSize = 18.sp)
                Spacer(modifier = Modifier.width(16.dp))
                
                // Only these three speeds can be chosen here. If skipSpeed holds any other number,
                // for example 30, none of the three buttons is highlighted. The label reads as
                // pages per second.
                listOf(10, 20, 50).forEach { speed ->
                    Button(
                        onClick = { viewModel.skipSpeed.value = speed; viewModel.saveSettings() },
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(backgroundColor = if (viewModel.skipSpeed.value == speed) MaterialTheme.colors.primary else Color.Gray)
                    ) {
                        Text("${speed}页/秒")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            
            // 字体大小设置
            val fontSizeText = when (viewModel.fontSizeMultiplier.value) {
                // The label uses exact float matching: only 0.8f gives the small label and only
                // 1.0f gives the standard one. Every other value, including the 1.2f maximum,
                // gives the large label.
                0.8f -> "较小"
                1.0f -> "标准"
                else -> "较大"
            }
            
            Text("字体大小: $fontSizeText", color = MaterialTheme.colors.onBackground, fontSize = 18.sp)
            // steps = 1 adds a single stop between the ends, so the slider snaps to 0.8, 1.0 and
            // 1.2. onValueChange fires on every change while dragging, and each change is saved at
            // once.
            Slider(
                value = viewModel.fontSizeMultiplier.value,
                onValueChange = { 
                    viewModel.fontSizeMultiplier.value = it
                    viewModel.saveSettings() 
                },
                valueRange = 0.8f..1.2f,
                steps = 1,
                modifier = Modifier.width(160.dp)
            )

            // The label below formats autoReadSpeed to one decimal place with the default locale,
            // so a value of 2.04 shows as 2.0x and 1.25 shows as 1.3x.
            Spacer(modifier = Modifier.height(16.dp))

            // 自动阅读速度设置
            Text("自动阅读倍率: ${"%.1f".format(viewModel.autoReadSpeed.value)}x", color = MaterialTheme.colors.onBackground, fontSize = 18.sp)
            // With no steps this slider is continuous from 0.5 to 3.0. As with the font slider,
            // saveSettings runs on every drag update, not only when the finger lifts.
            Slider(
                value = viewModel.autoReadSpeed.value,
                onValueChange = { 
                    viewModel.autoReadSpeed.value = it
                    viewModel.saveSettings() 
                },
                valueRange = 0.5f..3.0f,
                modifier = Modifier.width(160.dp)
            )

            Spacer(modifier = Modifier.height(48.dp))
            
            // 版本信息查看按钮
            OutlinedButton(
                onClick = { showAppInfoDialog = true },
                shape = RoundedCornerShape(50),
                modifier = Modifier.width(200.dp)
            ) {
                // This button only sets the dialog flag. The dialog itself is declared at the top
                // of the Column and appears on the next recomposition.
                Text("查看版本信息", fontSize = 18.sp)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Exit only calls onBack. Every setting has already been saved as it changed, so
            // nothing is written here.
            Button(
                onClick = onBack,
                shape = RoundedCornerShape(50),
                modifier = Modifier.width(200.dp)
            ) {
                Text("退出设置", fontSize = 18.sp)
            }
        }

        // 导入时的全屏 Loading 遮罩
        if (viewModel.isImporting.value) {
            // Fills the whole Box with 60% black over the settings column while the import runs.
            // The clickable modifier is set with enabled = false and an empty action.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(enabled = false) {},
                contentAlignment = Alignment.Center
            ) {
                // The spinner and the white message are centered in the overlay. They stay until
                // isImporting becomes false again and this branch is no longer composed.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = MaterialTheme.colors.primary)
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("正在解密并导入故事，请稍候...", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
