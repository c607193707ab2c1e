/*
 * Shows the photo attached to an English submission in one of four states: no photo, loading,
 * failed, or ready. The caller supplies the submission, the photo's load state and a retry
 * callback. Every state except ready goes through PhotoPlaceholder. A ready bitmap is fitted into
 * a card whose shape follows the image's aspect ratio. Tapping the card sets a fullscreen flag,
 * which opens a dialog whose ZoomableImage keeps its own pinch-zoom scale and pan offset.
 */
package com.brivafen.parent.ui.english

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brivafen.common.ui.component.SnSmallOutlineButton
import com.brivafen.common.ui.component.SnTextButton
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.parent.data.EnglishSubmissionUi

/**
 * 提交照片的展示：
 * - 无照片：文字说明；
 * - 加载中：居中进度 + 占位；
 * - 失败：说明 + 重试按钮；
 * - 就绪：按原图比例（限定在 0.6–1.8 之间）完整展示（ContentScale.Fit，不裁切），点击进入双指缩放全屏。
 */
@Composable
fun EnglishPhotoArea(
    submission: EnglishSubmissionUi,
    photo: EnglishPhotoState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The hasPhoto check runs before photo is read, so a submission without a photo ignores
    // whatever load state is passed in.
    if (!submission.hasPhoto) {
        PhotoPlaceholder(
            title = "这次提交没有附照片",
            body = "可以先按备注判断；看不清就驳回，让孩子重拍一张再交。",
            modifier = modifier,
        )
        return
    }
    // Keyed on submissionId, so moving to another submission closes the dialog. Reloading the same
    // submission keeps the flag.
    var fullscreen by remember(submission.submissionId) { mutableStateOf(false) }
    when (photo) {
        // Idle and Loading look the same: a spinner and a title, with no body and no retry button.
        EnglishPhotoState.Idle, EnglishPhotoState.Loading -> {
            PhotoPlaceholder(
                title = "正在加载照片…",
                body = null,
                modifier = modifier,
                loading = true,
            )
        }
        is EnglishPhotoState.Failed -> {
            // Only this branch passes onRetry, so the retry button appears only after a failure.
            PhotoPlaceholder(
                title = "照片加载失败",
                body = photo.message,
                modifier = modifier,
                onRetry = onRetry,
            )
        }
        is EnglishPhotoState.Ready -> {
            val bitmap = photo.bitmap
            // The bitmap is wrapped once per bitmap instance, not on every recomposition. A new
            // instance gets a new wrapper.
            val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
            // Width over height, kept within 0.6 to 1.8. For example, 4000x3000 gives 1.33 and is
            // used as is. A tall 1000x3000 photo gives 0.33, which becomes 0.6. A wide 3000x1000
            // photo gives 3.0, which becomes 1.8.
            val ratio = remember(bitmap) {
                (bitmap.width.toFloat() / bitmap.height.toFloat()).coerceIn(0.6f, 1.8f)
            }
            val shape = RoundedCornerShape(SnDimen.radiusCard)
            // Clipping before background and clickable keeps both the fill and the touch ripple
            // inside the rounded corners. The border uses the same shape so its outline matches.
            Box(
                modifier = modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio)
                    .clip(shape)
                    .background(SnColors.wash)
                    .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
                    .clickable { fullscreen = true },
                contentAlignment = Alignment.Center,
            ) {
                // Fit shows the whole image without cropping. When the ratio was clamped, the wash
                // background fills the bands left beside or above the image.
                Image(
                    bitmap = imageBitmap,
                    contentDescription = "孩子提交的背诵照片",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                // Drawn after the image, so the hint sits on top in the bottom-end corner. The
                // outer padding insets the pill, clip and background shape it, and the inner
                // padding spaces the text.
                Text(
                    text = "点开全屏",
                    style = SnTypography.typography.labelSmall,
                    color = SnColors.textSecondary,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(SnDimen.space8)
                        .clip(RoundedCornerShape(SnDimen.radiusBadge))
                        .background(SnColors.paper.copy(alpha = 0.85f))
                        .border(
                            SnDimen.borderWidth,
                            SnColors.panelBorder,
                            RoundedCornerShape(SnDimen.radiusBadge),
                        )
                        .padding(horizontal = SnDimen.space8, vertical = SnDimen.space4),
                )
            }
            // The dialog exists only inside the Ready branch. If the photo leaves Ready, the
            // dialog disappears while the flag stays true, and it reopens when Ready returns.
            if (fullscreen) {
                EnglishFullscreenPhoto(
                    image = imageBitmap,
                    onDismiss = { fullscreen = false },
                )
            }
        }
    }
}

/**
 * A fixed 0.75 ratio (3 wide to 4 tall) gives every non-ready state the same portrait-shaped
 * block. Spacers are added only next to parts that are present.
 */
@Composable
private fun PhotoPlaceholder(
    title: String,
    body: String?,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    onRetry: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(SnDimen.radiusCard)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .clip(shape)
            .background(SnColors.wash)
            .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
            .padding(SnDimen.cardPadding),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spinner appears above the title only in the loading state.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(SnDimen.iconLarge),
                    color = SnColors.ink,
                    strokeWidth = SnDimen.borderWidth,
                )
                Spacer(Modifier.height(SnDimen.space16))
            }
            Text(
                text = title,
                style = SnTypography.typography.titleSmall,
                color = SnColors.textPrimary,
                textAlign = TextAlign.Center,
            )
            if (body != null) {
                Spacer(Modifier.height(SnDimen.space8))
                Text(
                    text = body,
                    style = SnTypography.typography.bodySmall,
                    color = SnColors.textSecondary,
                    textAlign = TextAlign.Center,
                )
            }
            if (onRetry != null) {
                Spacer(Modifier.height(SnDimen.space16))
                SnSmallOutlineButton(text = "重试", onClick = onRetry)
            }
        }
    }
}

@Composable
private fun EnglishFullscreenPhoto(
    image: ImageBitmap,
    onDismiss: () -> Unit,
) {
    // With usePlatformDefaultWidth off, the dialog can span the whole screen. With
    // decorFitsSystemWindows off, it draws behind the system bars, so the status and navigation
    // bar paddings below keep the content clear of them.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SnColors.ink.copy(alpha = 0.96f))
                .statusBarsPadding()
                .navigationBarsPadding(),
            contentAlignment = Alignment.Center,
        ) {
            // 双指缩放/平移；底部放关闭按钮。
            ZoomableImage(bitmap = image, modifier = Modifier.fillMaxWidth().fillMaxHeight(0.82f))
            // Placed after the image, so the button draws on top of it. The centred image takes
            // 82% of the height, which leaves a strip at the bottom for the button. The close
            // button and a dismiss request both call onDismiss.
            SnTextButton(
                text = "关闭",
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = SnDimen.space16),
                color = SnColors.paper,
            )
        }
    }
}

@Composable
private fun ZoomableImage(
    bitmap: ImageBitmap,
    modifier: Modifier = Modifier,
) {
    // Scale and offset reset to 1x and centred whenever the bitmap changes. containerSize is not
    // keyed because onSizeChanged keeps it current.
    var scale by remember(bitmap) { mutableStateOf(1f) }
    var offset by remember(bitmap) { mutableStateOf(Offset.Zero) }
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    Box(
        modifier = modifier
            .onSizeChanged { containerSize = it }
            .pointerInput(bitmap) {
                // Centroid and rotation are ignored, so zoom always scales around the centre. zoom
                // is a per-event factor: at scale 4, a factor of 1.5 gives 6, which is clamped to
                // 5.
                detectTransformGestures { _, pan, zoom, _ ->
                    val newScale = (scale * zoom).coerceIn(1f, 5f)
                    // Back at 1x, the offset is cleared so the image recentres and cannot be
                    // panned.
                    if (newScale <= 1f) {
                        scale = 1f
                        offset = Offset.Zero
                    } else {
                        // 平移范围限制在放大后多出的一半尺寸内
                        val maxX = containerSize.width * (newScale - 1f) / 2f
                        val maxY = containerSize.height * (newScale - 1f) / 2f
                        scale = newScale
                        offset = Offset(
                            x = (offset.x + pan.x).coerceIn(-maxX, maxX),
                            y = (offset.y + pan.y).coerceIn(-maxY, maxY),
                        )
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // graphicsLayer changes only how the image is drawn, not its layout. Its size stays that
        // of the container, and touches are still taken by the Box.
        Image(
            bitmap = bitmap,
            contentDescription = "背诵照片（可双指缩放）",
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale,
                    scaleY = scale,
                    translationX = offset.x,
                    translationY = offset.y,
                ),
            contentScale = ContentScale.Fit,
        )
    }
}
