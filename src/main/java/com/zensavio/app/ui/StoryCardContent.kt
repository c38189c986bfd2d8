/*
 * Renders one story entry as a horizontal card and implements the composable function type, so an
 * instance can be passed or called wherever composable content is expected. A cover image on the
 * left comes from a file path, a drawable resource, or a grey placeholder, in that order of
 * preference. A weighted middle column shows the title, the source status and, for imported
 * stories, the import time. The buttons on the right depend on whether the view model's save slots
 * hold this story's auto-save, and each button reports the story id plus a resume flag to
 * onStartGame.
 */
package com.zensavio.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zensavio.app.data.Story
import com.zensavio.app.viewmodel.StoryViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * StoryCardContent 是故事列表中单个卡片的 UI 内容
 *
 * 采用**左右分栏布局**：
 *    - 左侧：封面。
 *    - 中间：标题和状态文字。
 *    - 右侧：操作按钮（继续游戏/重新开始/开始游玩）。
 */
class StoryCardContent(
    private val story: Story,
    private val viewModel: StoryViewModel,
    private val onStartGame: (String, Boolean) -> Unit
) : @Composable () -> Unit {

    /**
     * Reads story and viewModel at composition time, so the card reflects whatever those objects
     * hold when it is composed.
     */
    @Composable
    override fun invoke() {
        // 使用 Row (行) 进行横向布局
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // One modifier is shared by all three cover branches, so a file cover, a resource
            // cover and the placeholder always occupy the same 100 by 128 dp rounded box.
            val imgModifier = Modifier
                .size(width = 100.dp, height = 128.dp)
                .clip(RoundedCornerShape(16.dp))

            // coverPath wins over coverResId when both are set; the placeholder appears only when
            // both are null.
            if (story.coverPath != null) {
                // 外部导入的封面
                AsyncImageBitmap(story.coverPath, imgModifier)
            } else if (story.coverResId != null) {
                // 内置 Demo 的封面
                Image(
                    painter = painterResource(story.coverResId),
                    contentDescription = "Cover",
                    modifier = imgModifier,
                    contentScale = ContentScale.Crop
                )
            } else {
                // 兜底：无封面
                Box(modifier = imgModifier.background(Color.DarkGray), contentAlignment = Alignment.Center) {
                    Text("无封面", color = Color.White)
                }
            }

            Spacer(modifier = Modifier.width(24.dp))

            // 标题和状态
            Column(
                modifier = Modifier.weight(1f), // 占据剩余空间
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = story.title,
                    color = MaterialTheme.colors.onSurface,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))

                // Imported stories use a fixed green that ignores the theme, while built-in ones
                // follow the theme's primary color.
                val statusColor = if (story.isImported) Color(0xFF4CAF50) else MaterialTheme.colors.primary

                Text(
                    text = if (story.isImported) "状态：外部导入" else "状态：内置 Demo",
                    color = statusColor,
                    fontSize = 14.sp
                )

                // 显示导入时间
                if (story.isImported && story.importTime > 0) {
                    Spacer(modifier = Modifier.height(4.dp))

                    // The pattern prints month and day without leading zeros, 24-hour hours and
                    // minutes, with two spaces between date and time, in the device's default
                    // locale and time zone.
                    val sdf = SimpleDateFormat("yyyy.M.d  HH:mm", Locale.getDefault())
                    // importTime is read as milliseconds since the epoch; a value of zero or below
                    // never reaches here, so no time line is shown for it.
                    val timeStr = sdf.format(Date(story.importTime))

                    Text(
                        text = timeStr,
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
            }


            // 右对齐的纵向布局
            Column(
                modifier = Modifier.padding(start = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.End
            ) {
                // 检查是否有自动存档 (ID 为 -1)
                val hasAutoSave = viewModel.saveSlots.any {
                    // Matching the story id as well as the slot id keeps another story's auto-save
                    // from turning on the continue button here.
                    it.id == -1 && it.storyId == story.id
                }

                // Shared by every button so the stacked pair lines up at 120 by 44 dp.
                val btnModifier = Modifier.width(120.dp).height(44.dp)

                // With an auto-save, the player may resume (flag true) or restart (flag false);
                // without one, the only choice starts fresh with flag false.
                if (hasAutoSave) {
                    // 主按钮：继续游戏
                    Button(
                        onClick = { onStartGame(story.id, true) }, // true = 尝试读档
                        modifier = btnModifier,
                        shape = RoundedCornerShape(50)
                    ) { Text("继续游戏") }

                    // RoundedCornerShape(50) is a percentage, so on a 44 dp tall button each
                    // corner radius is 22 dp, giving a pill shape.
                    Spacer(modifier = Modifier.height(12.dp))

                    // 次按钮：重新开始
                    OutlinedButton(
                        onClick = { onStartGame(story.id, false) }, // false = 新游戏
                        modifier = btnModifier,
                        shape = RoundedCornerShape(50)
                    ) { Text("重新开始") }
                } else {
                    // 只有一个按钮：开始游玩
                    Button(
                        onClick = { onStartGame(story.id, false) },
                        modifier = btnModifier,
                        shape = RoundedCornerShape(50)
                    ) { Text("开始游玩") }
                }
            }
        }
    }
}
