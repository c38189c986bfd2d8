/*
 * Plays a story one line at a time from StoryViewModel's script. It draws a background that can be
 * zoomed and cross-fades between scenes, character sprites that slide and fade as each line's
 * sprite list changes, a dialogue box, a choice panel and a side menu with save and history
 * sub-pages. Taps and transform gestures go to the view model's navigation and toggle methods.
 * Effects keyed on currentIndex reset the zoom, start the line's audio, mark the line read and run
 * the auto-read and skip timers. Zoom, dialog targets, the fading background and exiting sprites
 * are kept in remembered state here; all other state is read from the view model, so its changes
 * recompose the screen.
 */
package com.zensavio.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zensavio.app.data.SpriteData
import com.zensavio.app.viewmodel.SaveSlot
import com.zensavio.app.viewmodel.StoryViewModel
import java.io.File
import kotlinx.coroutines.delay
import android.graphics.BitmapFactory
import androidx.compose.ui.draw.alpha
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
fun StoryScreen(viewModel: StoryViewModel, onExit: () -> Unit, onSettingsClick: () -> Unit) {
    // currentIndex must be a valid index into currentScript. Every layer below reads this one
    // node, so when the index changes the whole screen is redrawn from the new line.
    val node = viewModel.currentScript[viewModel.currentIndex.value]
    // Chooses which transform gesture applies and which edge the choice and menu panels dock to.
    // It is also the key of the transform pointerInput, so that handler restarts when the mode
    // flips.
    val isLeft = viewModel.isLeftHandMode.value
    // Zoom and pan of the background layer, which also holds the sprites. Only the left-hand-mode
    // gesture changes them, and every new line resets them.
    val imageScale = remember { mutableStateOf(1f) }
    val imageOffset = remember { mutableStateOf(Offset.Zero) }

    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.toFloat()
    val screenHeight = configuration.screenHeightDp.toFloat()
    // Sprites are drawn taller than the screen and pushed down. With an 800dp-high screen they are
    // 920dp tall, start 120dp from the top and end 240dp below the bottom edge.
    val spriteOverflowHeight = (screenHeight * 1.15f).dp
    val spriteTopOffset = (screenHeight * 0.15f).dp
    
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is moved if the owner changes and is removed
    // when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_PAUSE) {
                // Going to the background pauses the line's audio, and coming back resumes it.
                viewModel.pauseAudio()
            } else if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                viewModel.resumeAudio()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    
    // Unit key: this runs once on entry and its onDispose pauses audio when StoryScreen leaves
    // composition, for example on exit.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.pauseAudio()
        }
    }

    val isFirstLaunch = remember { mutableStateOf(true) }
    // Runs on every line change: it clears zoom and pan so the new scene starts unzoomed, then
    // starts the new line's audio and marks the line read.
    LaunchedEffect(viewModel.currentIndex.value) {
        imageScale.value = 1f
        imageOffset.value = Offset.Zero
        
        // While isFirstLaunch is set, the audio call gets false and the flag is cleared. Otherwise
        // it gets true.
        if (isFirstLaunch.value) {
            viewModel.playAudioForCurrentNode(false)
            isFirstLaunch.value = false
        } else {
            viewModel.playAudioForCurrentNode(true)
        }
        viewModel.markCurrentLineAsRead()
    }

    LaunchedEffect(viewModel.currentIndex.value) {
        isFirstLaunch.value = true
    }

    // Auto read logic
    LaunchedEffect(viewModel.isAutoReading.value, viewModel.currentIndex.value) {
        // Restarts whenever auto-read is toggled or the line changes. A pending delay is then
        // cancelled, so only the current line's timer can advance.
        if (viewModel.isAutoReading.value && !node.isChoiceNode) {
            // The wait depends on the line's text. The view model computes it and delay reads it
            // as milliseconds.
            val delayTime = viewModel.calculateAutoReadDelay(node.text)
            delay(delayTime)
            viewModel.nextDialog()
        } else if (node.isChoiceNode) {
            // Reaching a choice line turns auto-read off, so the reader has to pick an option.
            viewModel.isAutoReading.value = false
        }
    }

    // Fast Forward logic
    LaunchedEffect(viewModel.isSkipping.value, viewModel.currentIndex.value) {
        // node is the line at the time the effect launched. The loop stops as soon as skipping is
        // switched off, including by a tap.
        while (viewModel.isSkipping.value && !node.isChoiceNode) {
            // skipSpeed counts steps per second: a speed of 4 gives a 250 ms wait between lines.
            val skipDelay = 1000L / viewModel.skipSpeed.value
            delay(skipDelay)
            // When canSkipNext says no, the code still advances one more line and then turns
            // skipping off.
            if (viewModel.canSkipNext()) {
                viewModel.nextDialog()
            } else {
                viewModel.nextDialog()
                viewModel.isSkipping.value = false
                break
            }
        }
        
        // Skipping never continues past a choice line; arriving on one switches it off.
        if (node.isChoiceNode) {
            viewModel.isSkipping.value = false
        }
    }

    // Animation for toggling UI
    val baseTextScale by animateFloatAsState(if (viewModel.isUiVisible.value) 1f else 0.5f, spring(dampingRatio = 0.8f, stiffness = 1500f))
    val baseMenuScale by animateFloatAsState(if (viewModel.isMenuOpen.value) 1f else 0.0f, spring(dampingRatio = 0.7f, stiffness = 200f))
    
    // 内部菜单切换的动画进度：0 代表在主菜单，1 代表在子菜单
    val innerMenuProgress by animateFloatAsState(if (viewModel.currentSubMenu.value != "none") 1f else 0f, spring(dampingRatio = 0.8f, stiffness = 200f))
    
    // 用于在卡片正在收起时，仍然保留渲染上一级子菜单的状态
    val displaySubMenu = remember { mutableStateOf("none") }
    // Copies only values other than "none". Once any sub-page has opened, displaySubMenu keeps the
    // last one while the card fades back to the main menu.
    LaunchedEffect(viewModel.currentSubMenu.value) {
        if (viewModel.currentSubMenu.value != "none") {
            displaySubMenu.value = viewModel.currentSubMenu.value
        }
    }
    // Each non-null value opens the matching confirmation dialog below. These holders are also
    // passed to StoryLazyColumnContent.
    val saveToLoad = remember { mutableStateOf<SaveSlot?>(null) }
    val saveToDelete = remember { mutableStateOf<SaveSlot?>(null) }

    // Confirming loads the save and then clears the holder. Cancel and dismissal only clear it,
    // which closes the dialog.
    saveToLoad.value?.let { save ->
        androidx.compose.material.AlertDialog(
            onDismissRequest = { saveToLoad.value = null },
            title = { Text("读取存档") },
            text = { Text("确定要读取这个进度吗？\n\n[${save.characterName}] ${save.snippet}") },
            confirmButton = {
                androidx.compose.material.TextButton(onClick = {
                    viewModel.loadSave(save)
                    saveToLoad.value = null
                }) { Text("确定") }
            },
            dismissButton = {
                androidx.compose.material.TextButton(onClick = { saveToLoad.value = null }) { Text("取消") }
            }
        )
    }

    // Confirming deletes the save. Every path resets the holder to null, which removes the dialog.
    saveToDelete.value?.let { save ->
        androidx.compose.material.AlertDialog(
            onDismissRequest = { saveToDelete.value = null },
            title = { Text("删除存档") },
            text = { Text("确定要删除这个进度吗？") },
            confirmButton = {
                androidx.compose.material.TextButton(onClick = {
                    viewModel.deleteSave(save)
                    saveToDelete.value = null
                }) { Text("删除") }
            },
            dismissButton = {
                androidx.compose.material.TextButton(onClick = { saveToDelete.value = null }) { Text("取消") }
            }
        )
    }

    // The root Box handles both gestures for the whole screen. Child panels with their own click
    // handlers, such as buttons, take their own taps first.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(isLeft) {
                // In left-hand mode, a pinch zooms the background between 1x and 3x and a pan
                // moves it. In the other mode, a transform gesture opens the menu instead; each
                // move event of a swipe reports here, so it only opens and never toggles back.
                detectTransformGestures { _, pan, zoom, _ ->
                    if (isLeft) {
                        // The zoom factor multiplies into the current scale, clamped to 1x–3x. For
                        // example, 2.5 × 1.4 = 3.5 is stored as 3.
                        imageScale.value = (imageScale.value * zoom).coerceIn(1f, 3f)
                        
                        // Pan is only kept while zoomed. Back at 1x the offset snaps to zero, so
                        // an unzoomed background can't be left shifted.
                        if (imageScale.value > 1f) {
                            imageOffset.value += pan
                        } else {
                            imageOffset.value = Offset.Zero
                        }
                    } else if (!viewModel.isMenuOpen.value) {
                        viewModel.toggleMenu()
                    }
                }
            }
            .pointerInput(node.isChoiceNode) {
                // Keyed on isChoiceNode, so the handler restarts whenever a line switches between
                // choice and normal.
                detectTapGestures { offset ->
                    if (node.isChoiceNode) {
                        // The tap's x position as a fraction of the screen width, from 0 at the
                        // left edge to 1 at the right.
                        val xRatio = offset.x / size.width
                        // Depth is measured from the edge opposite the hand side. In right-hand
                        // mode a tap at x=50 on a 1000px screen gives depth 0.95, so it goes back;
                        // a tap at x=600 gives 0.4, so it advances.
                        val depth = if (viewModel.isLeftHandMode.value) xRatio else (1f - xRatio)
                        if (depth > 0.75f) {
                            viewModel.previousDialog()
                        } else {
                            viewModel.nextDialog()
                        }
                    } else if (!viewModel.isMenuOpen.value) {
                        // When the menu is closed, the first tap on a hidden UI only brings it
                        // back and does not advance.
                        if (!viewModel.isUiVisible.value) {
                            viewModel.toggleUi()
                        } else {
                            // A manual tap cancels auto-read and skipping before advancing, so the
                            // timers don't move the story forward a second time.
                            viewModel.isAutoReading.value = false
                            viewModel.isSkipping.value = false
                            viewModel.nextDialog()
                        }
                    } else {
                        // With the menu open, any tap that reaches this handler closes it.
                        viewModel.toggleMenu()
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // --- Background ---
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The layer transform scales and shifts the background, file sprites and the
                    // resource character image together.
                    scaleX = imageScale.value
                    scaleY = imageScale.value
                    translationX = imageOffset.value.x
                    translationY = imageOffset.value.y
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Builds one string key for StoryBackground: the file path, or the resource id as
            // digits, or "empty" when the line has neither.
            val currentBgIdentifier = node.backgroundPath ?: node.backgroundResId?.toString() ?: "empty"
            val oldBg = remember { mutableStateOf<String?>(null) }
            val activeBg = remember { mutableStateOf(currentBgIdentifier) }
            val bgAlpha = remember { mutableStateOf(1f) }
            
            // activeBg starts at the first identifier, so the first scene appears without a fade.
            // A change during a running fade cancels it; the restart moves the half-faded target
            // into oldBg, so that becomes the layer underneath.
            LaunchedEffect(currentBgIdentifier) {
                if (currentBgIdentifier != activeBg.value) {
                    oldBg.value = activeBg.value
                    activeBg.value = currentBgIdentifier
                    // The new background starts fully transparent above the old one, which stays
                    // fully opaque until the 1000 ms tween ends.
                    bgAlpha.value = 0f
                    // Animate alpha from 0 to 1
                    androidx.compose.animation.core.animate(initialValue = 0f, targetValue = 1f, animationSpec = androidx.compose.animation.core.tween(durationMillis = 1000)) { value, _ ->
                        bgAlpha.value = value
                    }
                    // Cleared only after the fade finishes, so the old scene never shows through a
                    // partly drawn new one.
                    oldBg.value = null
                }
            }
            
            // Drawn first, so it sits under the fading active background.
            oldBg.value?.let { path ->
                StoryBackground(bgId = path, alpha = 1f, storyDir = viewModel.currentStoryDir)
            }
            StoryBackground(bgId = activeBg.value, alpha = bgAlpha.value, storyDir = viewModel.currentStoryDir)
            
            // --- Character Sprite Layer ---
            val renderedSprites = remember { mutableStateOf<List<SpriteData>>(emptyList()) }
            // When the line's sprites change, sprites whose path no longer appears are kept in the
            // list for 1000 ms. This matches the fade-out tween, so they can fade out before they
            // are dropped.
            LaunchedEffect(node.sprites) {
                val currentSprites = node.sprites
                // Sprites are matched by path only. A sprite that stays with a new position counts
                // as the same one and slides instead of fading.
                val exitingSprites = renderedSprites.value.filter { old ->
                    currentSprites.none { new -> new.path == old.path }
                }
                // New sprites come first and exiting ones are appended. Exiting sprites are still
                // in renderedSprites, but isVisible is false for them, so they fade out.
                renderedSprites.value = currentSprites + exitingSprites
                delay(1000)
                renderedSprites.value = currentSprites
            }
            
            // renderedSprites starts empty, so no file sprite is drawn until the effect above has
            // run once.
            renderedSprites.value.forEach { sprite ->
                val isVisible = node.sprites.any { it.path == sprite.path }
                
                // An exiting sprite has no entry in the new line, so it keeps its own last
                // position while it fades.
                val targetOffset = node.sprites.find { it.path == sprite.path } ?: sprite
                // Position maps to a fraction of screen width measured from the centre. 64 gives
                // 0, and 126 gives (62/62)×0.5 = 0.5, which on a 400dp-wide screen is 200dp right.
                // Positions ≤0 and ≥128 map to ±1.5, which puts the sprite past the edge.
                val targetRatio = when {
                    targetOffset.position <= 0 -> -1.5f
                    targetOffset.position >= 128 -> 1.5f
                    else -> ((targetOffset.position - 64) / 62f) * 0.5f
                }
                
                // A spring animates changes of position, so a sprite that stays on screen glides
                // to its new spot.
                val animRatio by animateFloatAsState(targetRatio, spring(dampingRatio = 0.8f, stiffness = 200f))
                
                AnimatedVisibility(
                    visible = isVisible,
                    modifier = Modifier.fillMaxSize(),
                    enter = fadeIn(animationSpec = androidx.compose.animation.core.tween(1000)),
                    exit = fadeOut(animationSpec = androidx.compose.animation.core.tween(1000))
                ) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                        // A blank path or a missing story directory draws nothing in this slot.
                        if (sprite.path.isNotBlank() && viewModel.currentStoryDir != null) {
                            // The file is decoded again only when the path at this slot changes.
                            // If BitmapFactory cannot decode it, the result is null and the image
                            // is skipped.
                            val spriteBmp = remember(sprite.path) {
                                val file = File(viewModel.currentStoryDir, sprite.path)
                                BitmapFactory.decodeFile(file.absolutePath)
                            }
                            
                            if (spriteBmp != null) {
                                Image(
                                    bitmap = spriteBmp.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .requiredHeight(spriteOverflowHeight)
                                        .wrapContentWidth(unbounded = true)
                                        .offset(x = (screenWidth * animRatio).dp, y = spriteTopOffset),
                                    contentScale = ContentScale.FillHeight
                                )
                            }
                        }
                    }
                }
            }
            
            // A resource-based character is drawn centred above the file sprites, with the same
            // height and top offset but no fade or slide.
            node.characterResId?.let { resId ->
                Image(
                    painter = painterResource(id = resId),
                    contentDescription = null,
                    modifier = Modifier
                        .requiredHeight(spriteOverflowHeight)
                        .wrapContentWidth(unbounded = true)
                        .offset(y = spriteTopOffset)
                        .align(Alignment.TopCenter),
                    contentScale = ContentScale.FillHeight
                )
            }
        }
        
        // --- Dialogue Box ---
        AnimatedVisibility(
            visible = viewModel.isUiVisible.value,
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
            enter = slideInVertically(initialOffsetY = { it }, animationSpec = spring(dampingRatio = 0.7f, stiffness = 200f)) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }, animationSpec = spring(dampingRatio = 0.8f, stiffness = 1500f)) + fadeOut()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer { 
                        // baseTextScale is 1 while the UI is shown and springs toward 0.5 when
                        // hidden, so the box dims while the exit slide runs.
                        alpha = baseTextScale
                    }
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.Black.copy(alpha = 0.7f))
                    .animateContentSize(spring(dampingRatio = 0.8f, stiffness = 200f))
                    .padding(24.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A file avatar wins when both avatarPath and a story directory are set. If that
                // file fails to decode, no avatar or spacer is drawn, and avatarResId is not used
                // in its place.
                if (node.avatarPath != null && viewModel.currentStoryDir != null) {
                    val avatarBmp = remember(node.avatarPath) {
                        val avatarFile = File(viewModel.currentStoryDir, node.avatarPath)
                        BitmapFactory.decodeFile(avatarFile.absolutePath)
                    }
                    if (avatarBmp != null) {
                        Image(
                            bitmap = avatarBmp.asImageBitmap(), contentDescription = "Avatar",
                            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(16.dp)).background(Color.DarkGray.copy(alpha = 0.5f)),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.width(16.dp))
                    }
                } else if (node.avatarResId != null) {
                    Image(
                        painter = painterResource(id = node.avatarResId), contentDescription = "Avatar",
                        modifier = Modifier.size(96.dp).clip(RoundedCornerShape(16.dp)).background(Color.DarkGray.copy(alpha = 0.5f)),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The character name is split into display text and colour, so a name that
                    // parses to blank hides the name line.
                    val (cleanName, nameColor) = viewModel.parseCharacterNameAndColor(node.characterName)
                    
                    if (cleanName.isNotBlank()) {
                        Text(
                            text = cleanName,
                            color = nameColor,
                            fontSize = (22 * viewModel.fontSizeMultiplier.value).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The gap is added only when both name and text are present, so a name-only or
                    // text-only line has no stray space.
                    if (cleanName.isNotBlank() && node.text.isNotBlank()) {
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    if (node.text.isNotBlank()) {
                        // All sizes scale by fontSizeMultiplier. At 1.5 the name is 33sp and the
                        // text is 27sp with 42sp line height.
                        Text(
                            text = node.text,
                            color = Color.White,
                            fontSize = (18 * viewModel.fontSizeMultiplier.value).sp,
                            lineHeight = (28 * viewModel.fontSizeMultiplier.value).sp
                        )
                    }
                }
            }
        }

        // --- Choice View ---
        AnimatedVisibility(
            visible = node.isChoiceNode && viewModel.isUiVisible.value && !viewModel.isMenuOpen.value,
            modifier = Modifier
                .align(if (isLeft) Alignment.CenterStart else Alignment.CenterEnd)
                .padding(start = if (isLeft) 24.dp else 0.dp, end = if (!isLeft) 24.dp else 0.dp),
            enter = slideInHorizontally(initialOffsetX = { if (isLeft) -it else it }) + fadeIn(),
            exit = slideOutHorizontally(targetOffsetX = { if (isLeft) -it else it }) + fadeOut()
        ) {
            // Shown only for a choice line while the dialogue UI is visible and the menu is
            // closed. It docks to the start edge in left-hand mode and to the end edge otherwise,
            // and takes half the screen width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.5f)
                    .fillMaxHeight(0.85f)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.Black.copy(alpha = 0.85f))
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    item {
                        Text("请做出选择", color = Color.Gray, fontSize = 14.sp)
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    // Each option button sends its own targetLineId to makeChoice, which picks
                    // where the story continues.
                    items(node.choices) { option ->
                        Button(
                            onClick = { viewModel.makeChoice(option.targetLineId) },
                            colors = ButtonDefaults.buttonColors(backgroundColor = Color.White.copy(alpha = 0.1f), contentColor = Color.White),
                            shape = RoundedCornerShape(50),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(text = option.text, fontSize = 16.sp, modifier = Modifier.padding(vertical = 8.dp))
                        }
                    }
                }
            }
        }

        // --- Shared Menu Card ---
        AnimatedVisibility(
            visible = viewModel.isMenuOpen.value,
            modifier = Modifier
                .align(if (isLeft) Alignment.CenterStart else Alignment.CenterEnd)
                .padding(start = if (isLeft) 24.dp else 0.dp, end = if (!isLeft) 24.dp else 0.dp),
            enter = slideInHorizontally(initialOffsetX = { if (isLeft) -it else it }, animationSpec = spring(dampingRatio = 0.7f, stiffness = 200f)) + fadeIn(),
            exit = slideOutHorizontally(targetOffsetX = { if (isLeft) -it else it }, animationSpec = spring(dampingRatio = 0.8f, stiffness = 1500f)) + fadeOut()
        ) {
            // The same fixed-width card holds both the main menu and a sub-page. innerMenuProgress
            // cross-fades between them.
            Box(
                modifier = Modifier
                    .width(260.dp)
                    .fillMaxHeight(0.85f)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.Black.copy(alpha = 0.85f))
            ) {
                val buttonColors = ButtonDefaults.buttonColors(backgroundColor = Color.White.copy(alpha = 0.2f), contentColor = Color.White)
                val buttonShape = RoundedCornerShape(50)

                // Main Menu Content
                if (innerMenuProgress < 1f) {
                    // Drawn while progress is below 1 with alpha 1 − progress. At progress 0.3 the
                    // main menu is at 0.7 alpha and the sub-page at 0.3, so both are composed
                    // mid-transition.
                    Column(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = 1f - innerMenuProgress }.verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("菜单", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(8.dp))
                        
                        Button(onClick = { viewModel.createSave() }, modifier = Modifier.fillMaxWidth(), shape = buttonShape, colors = buttonColors) { Text("存档") }
                        Button(onClick = { viewModel.loadGame() }, modifier = Modifier.fillMaxWidth(), shape = buttonShape, colors = buttonColors) { Text("读取") }
                        Button(onClick = onSettingsClick, modifier = Modifier.fillMaxWidth(), shape = buttonShape, colors = buttonColors) { Text("设置") }
                        Button(onClick = { viewModel.openHistory() }, modifier = Modifier.fillMaxWidth(), shape = buttonShape, colors = buttonColors) { Text("历史") }

                        // 仅当当前行已读时可快进
                        val isRead = viewModel.readLineIds.contains(node.id)
                        // When the current line's id is not in readLineIds, the button is greyed
                        // and its click does nothing.
                        Button(
                            onClick = {
                                if (isRead) {
                                    // Turning skipping on restarts the fast-forward effect. The
                                    // menu then closes so the skip loop's lines are visible.
                                    viewModel.isSkipping.value = true
                                    viewModel.toggleMenu()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = buttonShape,
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = (if (isRead) Color.White else Color.DarkGray).copy(alpha = if (isRead) 0.2f else 0.5f),
                                contentColor = if (isRead) Color.White else Color.Gray
                            )
                        ) { Text(if (isRead) "快进" else "快进（未读）") }
                        Button(onClick = { viewModel.openSaves() }, modifier = Modifier.fillMaxWidth(), shape = buttonShape, colors = buttonColors) { Text("进度") }
                        // Sets auto-read and closes the menu. The auto-read effect restarts on the
                        // flag and times the current line.
                        Button(
                            onClick = {
                                viewModel.isAutoReading.value = true
                                viewModel.toggleMenu()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = buttonShape,
                            colors = buttonColors
                        ) { Text("自动") }
                        
                        Spacer(modifier = Modifier.height(32.dp))
                        // Exit is handed to the caller; leaving composition then pauses audio
                        // through the Unit DisposableEffect.
                        Button(onClick = onExit, modifier = Modifier.fillMaxWidth(), shape = buttonShape, colors = ButtonDefaults.buttonColors(backgroundColor = Color.Red.copy(alpha = 0.8f), contentColor = Color.White)) { Text("退出") }
                    }
                }
                
                // Sub Menu Content (History or Saves)
                if (innerMenuProgress > 0f) {
                    // Drawn while progress is above 0. The sub-page uses displaySubMenu rather
                    // than currentSubMenu, so its content stays during the fade back.
                    Column(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = innerMenuProgress }.padding(start = 16.dp, end = 16.dp, top = 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Closing the sub-page is left to the view model; the cross-fade
                            // follows when currentSubMenu changes.
                            androidx.compose.material.TextButton(onClick = { viewModel.closeSubMenu() }) { Text("<", fontWeight = FontWeight.Bold) }
                            Spacer(modifier = Modifier.weight(1f))
                            // Any displaySubMenu other than "save" shows the history title.
                            Text(if (displaySubMenu.value == "save") "存档" else "历史", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(modifier = Modifier.height(16.dp))

                        if (displaySubMenu.value == "save") {
                            Button(onClick = { viewModel.createSave() }, modifier = Modifier.fillMaxWidth(), shape = buttonShape, colors = ButtonDefaults.buttonColors(backgroundColor = Color(0xFF4CAF50), contentColor = Color.White)) { Text("存档") }
                            Spacer(modifier = Modifier.height(16.dp))
                            
                            // Save entries come from a content lambda that StoryLazyColumnContent
                            // builds from the view model and the two dialog holders.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                contentPadding = PaddingValues(bottom = 32.dp),
                                content = StoryLazyColumnContent(viewModel, saveToDelete, saveToLoad)
                            )
                        } else if (displaySubMenu.value == "history") {
                            // Rebuilt when the line or the sub-page changes. While the card fades
                            // back to the main menu, currentSubMenu is no longer "history", so the
                            // list becomes empty during the fade.
                            val historyLogState = remember(viewModel.currentIndex.value, viewModel.currentSubMenu.value) {
                                if (viewModel.currentSubMenu.value == "history") viewModel.getHistoryLog() else emptyList()
                            }
                            val listState = rememberLazyListState()
                            
                            // Keyed on the entry count, so the list jumps back to the top whenever
                            // the history grows or is rebuilt.
                            LaunchedEffect(historyLogState.size) {
                                // 列表按倒序显示，索引 0 即为最新的一条
                                listState.scrollToItem(0)
                            }

                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = listState,
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                contentPadding = PaddingValues(bottom = 32.dp)
                            ) {
                                // The entries are shown in reverse order. A name that parses to
                                // blank shows only the text.
                                itemsIndexed(historyLogState.reversed()) { _, historyNode ->
                                    Column(modifier = Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(12.dp)).padding(12.dp)) {
                                        val (histCleanName, histColor) = viewModel.parseCharacterNameAndColor(historyNode.characterName)
                                        
                                        if (histCleanName.isNotBlank()) {
                                            Text(text = histCleanName, color = histColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                            Spacer(modifier = Modifier.height(4.dp))
                                        }
                                        Text(text = historyNode.text, color = Color.LightGray, fontSize = 14.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Draws the background for a story scene: a plain black fill, a drawable resource,
// or an image file from the story directory.
@Composable
fun StoryBackground(bgId: String, alpha: Float, storyDir: File?) {
    // This value is the fallback identifier StoryScreen uses when a line has no background.
    if (bgId == "empty") {
        // Обычный черный фон
        Box(modifier = Modifier.fillMaxSize().alpha(alpha).background(Color.Black))
    } else {
        // Логика загрузки картинки
        val isResId = bgId.toIntOrNull() != null
        // Any identifier that parses as an Int is treated as a drawable resource id; all others
        // are file paths relative to storyDir.
        if (isResId) {
            Image(
                painter = painterResource(id = bgId.toInt()),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(alpha),
                contentScale = ContentScale.Crop
            )
        } else if (storyDir != null) {
            // Keyed on bgId and storyDir; a file that fails to decode stays null until either
            // changes.
            val bitmap = remember(bgId, storyDir) {
                val file = File(storyDir, bgId)
                BitmapFactory.decodeFile(file.absolutePath)
            }
            // A file that fails to decode draws nothing, so the layer beneath or the black root
            // shows through.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().alpha(alpha),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

// Readers and writers for the state holders that the story screen remembers.

private fun getSaveToLoad(saveToLoadState: MutableState<SaveSlot?>): SaveSlot? =
    saveToLoadState.value

/**
 * Writing null here has the same effect as the dialog's own buttons: the load confirmation goes
 * away on the next recomposition.
 */
fun setSaveToLoad(saveToLoadState: MutableState<SaveSlot?>, value: SaveSlot?) {
    saveToLoadState.value = value
}

private fun getSaveToDelete(saveToDeleteState: MutableState<SaveSlot?>): SaveSlot? =
    saveToDeleteState.value

/**
 * Writing null here removes the delete confirmation; a non-null slot shows it for that save.
 */
fun setSaveToDelete(saveToDeleteState: MutableState<SaveSlot?>, value: SaveSlot?) {
    saveToDeleteState.value = value
}

private fun getImageScale(imageScaleState: MutableState<Float>): Float =
    imageScaleState.value

private fun setImageScale(imageScaleState: MutableState<Float>, value: Float) {
    imageScaleState.value = value
}

private fun getImageOffset(imageOffsetState: MutableState<Offset>): Offset =
    imageOffsetState.value

private fun setImageOffset(imageOffsetState: MutableState<Offset>, value: Offset) {
    imageOffsetState.value = value
}

private fun getIsFirstLaunch(isFirstLaunchState: MutableState<Boolean>): Boolean =
    isFirstLaunchState.value

private fun setIsFirstLaunch(isFirstLaunchState: MutableState<Boolean>, value: Boolean) {
    isFirstLaunchState.value = value
}

private fun getTextScale(textScaleState: State<Float>): Float =
    textScaleState.value

private fun getDisplaySubMenu(displaySubMenuState: MutableState<String>): String =
    displaySubMenuState.value

private fun setDisplaySubMenu(displaySubMenuState: MutableState<String>, value: String) {
    displaySubMenuState.value = value
}

private fun getOldBg(oldBgState: MutableState<String>): String =
    oldBgState.value

private fun setOldBg(oldBgState: MutableState<String>, value: String) {
    oldBgState.value = value
}

private fun getActiveBg(activeBgState: MutableState<String>): String =
    activeBgState.value

private fun setActiveBg(activeBgState: MutableState<String>, value: String) {
    activeBgState.value = value
}

private fun getBgAlpha(bgAlphaState: MutableState<Float>): Float =
    bgAlphaState.value

private fun setBgAlpha(bgAlphaState: MutableState<Float>, value: Float) {
    bgAlphaState.value = value
}

private fun getRenderedSprites(renderedSpritesState: MutableState<List<SpriteData>>): List<SpriteData> =
    renderedSpritesState.value

private fun setRenderedSprites(renderedSpritesState: MutableState<List<SpriteData>>, value: List<SpriteData>) {
    renderedSpritesState.value = value
}

private fun getMenuAnimProgress(menuAnimProgressState: State<Float>): Float =
    menuAnimProgressState.value

private fun getInnerMenuProgress(innerMenuProgressState: State<Float>): Float =
    innerMenuProgressState.value

private fun getAnimatedFraction(animatedFractionState: State<Float>): Float =
    animatedFractionState.value
