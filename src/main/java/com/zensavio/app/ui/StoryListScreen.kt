/*
 * Shows a scrollable list of imported stories followed by the built-in demo stories, with a
 * floating back button, and asks for confirmation before a story is deleted. One remembered holder
 * for the story pending deletion drives the dialog: setting it opens the confirmation, and
 * clearing it to null closes it. Cover images are decoded from file paths on the IO dispatcher by
 * loadImageBitmap and shown through AsyncImageBitmap, which draws a grey placeholder until
 * decoding yields a bitmap.
 */
package com.zensavio.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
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
    // Keyed on imagePath, so a new path starts again from null and shows the placeholder instead
    // of the previous cover.
    var imageBitmap by remember(imagePath) { mutableStateOf<ImageBitmap?>(null) }

    // Restarts when imagePath changes, which cancels any load still running for the old path.
    LaunchedEffect(imagePath) {
        // Reading and decoding the file run on the IO dispatcher so a large image does not stall
        // the UI thread, and the state write then triggers recomposition.
        withContext(Dispatchers.IO) {
            imageBitmap = loadImageBitmap(imagePath)
        }
    }

    // Copied to a local val because a delegated var cannot be smart-cast to non-null.
    val loadedBitmap = imageBitmap
    if (loadedBitmap != null) {
        Image(
            bitmap = loadedBitmap,
            contentDescription = "Cover",
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        // Drawn while imageBitmap is still null, with the same modifier so the placeholder takes
        // the cover's size.
        Box(
            modifier = modifier.background(Color.DarkGray),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "加载中...", color = Color.White, fontSize = 12.sp)
        }
    }
}

/**
 * Builds the list and the back button. onBack is passed straight to the button, and onStartGame
 * takes a String and a Boolean.
 */
@Composable
fun StoryListScreen(
    viewModel: StoryViewModel,
    onStartGame: (String, Boolean) -> Unit,
    onBack: () -> Unit
) {
    // Imported stories come first and demo stories after them, and the combined list is rebuilt on
    // every recomposition.
    val displayStories = viewModel.importedStories + DemoStory.storyList

    // Null means no deletion is pending and no dialog is shown, and remember keeps the pending
    // story across recompositions.
    val storyToDelete = remember { mutableStateOf<Story?>(null) }

    // Read once so the dialog text and the delete action both use the same non-null story.
    val storyDelete = storyToDelete.value
    if (storyDelete != null) {
        AlertDialog(
            onDismissRequest = ClearStoryToDelete(storyToDelete),
            confirmButton = {
                // 内存从 viewModel 剔除，随后关闭弹窗
                TextButton(onClick = DeleteStoryAction(viewModel, storyDelete, storyToDelete)) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = ClearStoryToDelete(storyToDelete)) { Text("取消") }
            },
            title = { Text("删除剧本") },
            text = { Text(text = "确定要永久删除《${storyDelete.title}》及所有相关存档吗？", color = MaterialTheme.colors.onSurface) },
            backgroundColor = MaterialTheme.colors.surface
        )
    }

    // The Box lets the back button sit over the list's top-left corner, and the list's 96dp top
    // padding keeps the first item below it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 32.dp, top = 96.dp, end = 32.dp, bottom = 32.dp), // 留出空间给左上角按钮
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Items are looked up by index in displayStories, and the key reads each Story's id.
            // Ids must therefore be unique across imported and demo stories, because Compose
            // rejects duplicate keys.
            items(displayStories.size, key = StoryItemKey({ (it as Story).id }, displayStories)) { index ->
                StoryItemContent(displayStories, storyToDelete, onStartGame, viewModel)(this, index)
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
            // Icon, an icon-sized gap, then the label.
            Icon(Icons.Default.ChevronLeft, contentDescription = "返回", modifier = Modifier.size(ButtonDefaults.IconSize))
            Spacer(Modifier.size(ButtonDefaults.IconSize))
            Text("返回", fontWeight = FontWeight.Bold)
        }
    }
}

// Readers and writers for the state holders that the story list remembers.

/**
 * Passing null clears the pending deletion, which closes the confirmation dialog.
 */
fun setStoryToDelete(storyToDeleteState: MutableState<Story?>, value: Story?) {
    // Any composable that reads this state recomposes after the write.
    storyToDeleteState.value = value
}

/**
 * Replaces the held bitmap, and null returns any reader of this holder to its empty state.
 */
fun setBitmap(bitmapState: MutableState<ImageBitmap?>, value: ImageBitmap?) {
    bitmapState.value = value
}

// 读取本地图片，文件缺失或无法解码时返回 null
fun loadImageBitmap(path: String): ImageBitmap? = BitmapFactory.decodeFile(path)?.asImageBitmap()
