package com.zensavio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zensavio.app.data.DemoStory
import com.zensavio.app.data.Story
import com.zensavio.app.viewmodel.StoryViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 异步加载本地图片显示（防卡顿）
 */
@Composable
fun AsyncImageBitmap(imagePath: String, modifier: Modifier) {
    // Keyed on imagePath so a new path resets the bitmap to null and shows the placeholder instead
    // of the previous image.
    var imageBitmap by remember(imagePath) { mutableStateOf<ImageBitmap?>(null) }

    // Restarts whenever imagePath changes; the previous load is cancelled when the key changes or
    // the composable leaves composition.
    LaunchedEffect(imagePath) {
        withContext(Dispatchers.IO) {
            imageBitmap = loadImageBitmap(imagePath)
        }
    }

    // Copies the delegated state into a local so the null check smart-casts for the Image call
    // below.
    val loadedBitmap = imageBitmap
    if (loadedBitmap != null) {
        Image(
            bitmap = loadedBitmap,
            contentDescription = "Cover",
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        Box(
            modifier = modifier.background(Color.DarkGray),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "加载中...", color = Color.White, fontSize = 12.sp)
        }
    }
}

@Composable
fun StoryListScreen(
    viewModel: StoryViewModel,
    onStartGame: (String, Boolean) -> Unit,
    onBack: () -> Unit
) {
    // Imported stories are listed before the built-in demo stories; the list is rebuilt on every
    // recomposition.
    val displayStories = viewModel.importedStories + DemoStory.getStoryList()

    var storyToDelete by remember { mutableStateOf<Story?>(null) }

    // Local copy for smart-cast, and so the confirm lambda captures the story shown in this
    // dialog.
    val storyDelete = storyToDelete
    if (storyDelete != null) {
        // The dialog is shown only while storyToDelete is non-null; every button and a dismiss
        // reset it to null, which closes it.
        AlertDialog(
            onDismissRequest = { storyToDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    // 内存从 viewModel 剔除
                    viewModel.removeImportedStory(storyDelete)

                    // 弹窗关闭指令
                    storyToDelete = null
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { storyToDelete = null }) { Text("取消") }
            },
            title = { Text("删除剧本") },
            text = { Text(text = "确定要永久删除《${storyDelete.title}》及所有相关存档吗？", color = MaterialTheme.colors.onSurface) },
            backgroundColor = MaterialTheme.colors.surface
        )
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 32.dp, top = 96.dp, end = 32.dp, bottom = 32.dp), // 留出空间给左上角按钮
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            items(displayStories) { item ->
                val textColor = MaterialTheme.colors.onSurface
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp) // 卡片高度
                        .shadow(8.dp, RoundedCornerShape(12.dp))
                        .clickable {
                            // 跳转游戏之前，先检查当前卡片对应的存档中有没有那张rescuedGirls为true的小姐姐。
                            val storyFileName = item.storyPath.substringAfterLast("\\").substringAfterLast("/")
                            // Derives the save folder from the story file name: a story at
                            // "C:\stories\abc.novel.json" or "x/abc.novel.json" maps to
                            // "../saves/abc". Both separators are stripped so Windows and Unix
                            // paths give the same folder name.
                            val saveFileName = storyFileName.removeSuffix(".novel.json")
                            val saveDirName = "../saves/$saveFileName"

                            val saveData = SaveManager.loadSaveIndexData(saveDirName + "/index.json")
                            // A missing index file, a null map, or a map with every value false
                            // all count as not unlocked; any single true entry unlocks the rescue
                            // flag.
                            val hasUnlockedRescue = saveData?.rescuedGirls?.any { it.value } ?: false

                            // rescue 解锁情况
                            onStartGame(item.storyPath, hasUnlockedRescue)
                        },
                    shape = RoundedCornerShape(12.dp),
                    backgroundColor = MaterialTheme.colors.surface,
                    elevation = 0.dp
                ) {
                    // When the delete button is absent the cover starts at the card's left edge,
                    // so card layouts differ between imported and demo stories.
                    Row(modifier = Modifier.fillMaxSize()) {
                        // 删除按钮
                        if (item.id != "demo_story") {
                            IconButton(
                                onClick = {
                                    storyToDelete = item
                                },
                                modifier = Modifier
                                    .align(Alignment.CenterVertically)
                                    .padding(start = 8.dp)
                                    .size(40.dp)
                            ) {
                                Icon(Icons.Default.Delete, contentDescription = "删除剧本", tint = textColor.copy(alpha = 0.6f))
                            }
                        }

                        // 封面图
                        Box(
                            modifier = Modifier
                                .padding(16.dp)
                                .size(108.dp) // 正方形封面
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.DarkGray),
                            contentAlignment = Alignment.Center
                        ) {
                            // Tracks whether any image has been drawn, so the later fallbacks run
                            // only when the earlier sources produced nothing.
                            var hasCover = false

                            // 如果用户选了自定义图
                            if (item.coverUri != null) {
                                hasCover = true
                                val bgPainter = item.coverUri
                                // coverUri is checked by runtime type; only a VectorPainter or an
                                // ImageBitmap can be drawn, so any other non-null value falls
                                // through to the local cover file.
                                if (bgPainter is VectorPainter) {
                                    Image(
                                        painter = bgPainter,
                                        contentDescription = "Cover",
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                } else if (bgPainter is ImageBitmap) {
                                    Image(
                                        bitmap = bgPainter,
                                        contentDescription = "Cover",
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                } else {
                                    // Resetting the flag here lets the local cover.webp lookup run
                                    // for a coverUri of an unsupported type.
                                    hasCover = false // 解析失败视为没有封面
                                }
                            }

                            if (!hasCover) {
                                // Same name derivation as the save folder, but without the
                                // "../saves/" prefix, so the cover is looked up relative to the
                                // working directory, e.g. "abc/cover.webp".
                                val storyDir = item.storyPath.substringAfterLast("\\").substringAfterLast("/").removeSuffix(".novel.json")
                                // This load runs synchronously during composition on every
                                // recomposition of the card, unlike AsyncImageBitmap which moves
                                // loading to the IO dispatcher.
                                val coverBitmap = loadImageBitmap("$storyDir/cover.webp")
                                val localBitmap = coverBitmap

                                if (localBitmap != null) {
                                    hasCover = true
                                    // 读取本地cover图
                                    Image(
                                        bitmap = localBitmap,
                                        contentDescription = "Cover",
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            }

                            // Text placeholder when neither coverUri nor cover.webp produced an
                            // image.
                            if (!hasCover) {
                                Text(
                                    text = "VNL",
                                    color = MaterialTheme.colors.onSurface,
                                    fontWeight = FontWeight.Black,
                                    fontSize = 18.sp
                                )
                            }
                        }

                        // 文字
                        Column(
                            modifier = Modifier.fillMaxSize().padding(start = 4.dp, top = 16.dp, bottom = 16.dp, end = 16.dp),
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = item.title,
                                color = textColor,
                                fontWeight = FontWeight.Black,
                                fontSize = 18.sp, // 大字号
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = item.description,
                                color = textColor.copy(alpha = 0.8f),
                                fontSize = 14.sp,
                                maxLines = 3, // 显示多行简介
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 20.sp // 提高行距增加可读性
                            )
                        }
                    }
                }
            }
        }

        // 返回按钮（左上角）
        Button(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 24.dp, top = 24.dp),
            // 自带立体阴影的 Surface 颜色样式
            elevation = ButtonDefaults.elevation(defaultElevation = 12.dp, pressedElevation = 16.dp),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.surface, contentColor = MaterialTheme.colors.primary)
        ) {
            Icon(Icons.Default.ChevronLeft, contentDescription = "返回", modifier = Modifier.size(ButtonDefaults.IconSize))
            Spacer(Modifier.size(ButtonDefaults.IconSize))
            Text("返回", fontWeight = FontWeight.Bold)
        }
    }
}
