/*
 * Shows a parent the English recitation submissions sent in by their children and lets them
 * approve or reject each one. All state is read from EnglishReviewViewModel.uiState, and every tap
 * is sent back as a view-model method reference. The composables keep no remembered state of their
 * own. EnglishReviewScreen shows one of three things: the submission detail, a loading
 * placeholder, or the list. Which one depends on detailId and on whether that submission can be
 * found. Side effects here pass the child list to the view model, trigger the first load and clear
 * toasts after a delay; the reject dialog is drawn over the detail only while rejectOpen is true.
 */
package com.brivafen.parent.ui.english

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import com.brivafen.common.data.remote.dto.ChildCardDto
import com.brivafen.common.ui.component.SnCard
import com.brivafen.common.ui.component.snHatch
import com.brivafen.common.ui.component.SnEmptyView
import com.brivafen.common.ui.component.SnErrorView
import com.brivafen.common.ui.component.SnLoadingView
import com.brivafen.common.ui.component.SnOutlineButton
import com.brivafen.common.ui.component.SnPrimaryButton
import com.brivafen.common.ui.component.SnSecondaryButton
import com.brivafen.common.ui.component.SnSoftCard
import com.brivafen.common.ui.component.SnTextField
import com.brivafen.common.ui.component.SnTopBar
import com.brivafen.common.ui.component.SnTopBarAction
import com.brivafen.common.ui.component.SnPickerSheet
import com.brivafen.common.ui.theme.SnColors
import com.brivafen.common.ui.theme.SnDimen
import com.brivafen.common.ui.theme.SnTypography
import com.brivafen.parent.data.EnglishReviewStatus
import com.brivafen.parent.data.EnglishSubmissionUi
import kotlinx.coroutines.delay

/** 提示条自动消失前停留的时长。 */
private const val toastAutoDismissMs = 4_500L
/**
 * Fixed width for the label column in MetaRow, the sum of space48 and space16, so every label in
 * SubmissionMetaCard starts its value at the same x position; a label longer than this width wraps
 * inside it instead of pushing the value.
 */
private val metaLabelWidth = SnDimen.space48 + SnDimen.space16

/**
 * Entry point that chooses between list and detail from uiState; it also owns the side effects
 * that keep the view model in sync with the child list and the toast timer.
 */
@Composable
fun EnglishReviewScreen(
    viewModel: EnglishReviewViewModel,
    children: List<ChildCardDto>,
    modifier: Modifier = Modifier,
) {
    val state = viewModel.uiState
    // Keyed on the list of uids, not on the ChildCardDto objects, so this runs again only when a
    // child is added, removed or reordered; changes to other child fields do not trigger
    // onChildrenChanged.
    LaunchedEffect(children.map { it.uid }) { viewModel.onChildrenChanged(children) }
    // Keyed on Unit, so ensureLoaded is called once each time this screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { viewModel.ensureLoaded() }

    // Keyed on the toast value: a new toast cancels the running delay and starts a fresh 4.5 s
    // wait. When the toast becomes null the effect does nothing. Setting the same string again
    // while it is still shown leaves the key unchanged, so the timer is not restarted.
    LaunchedEffect(state.toast) {
        if (state.toast != null) {
            delay(toastAutoDismissMs)
            viewModel.consumeToast()
        }
    }

    // Looked up on every recomposition; its result is used only in branches where detailId is
    // non-null.
    val detail = state.submission(state.detailId)
    // 拒因弹窗打开时这里不处理返回键。
    BackHandler(enabled = state.detailId != null && !state.rejectOpen) { viewModel.closeDetail() }

    Column(modifier = modifier.fillMaxSize()) {
        when {
            // The order of these branches matters: a found submission shows the detail, a detailId
            // with no matching submission falls to the placeholder below, and a null detailId
            // shows the list.
            state.detailId != null && detail != null -> {
                val childName = state.childName(detail.childUid)
                EnglishDetail(
                    state = state,
                    detail = detail,
                    childName = childName,
                    onBack = viewModel::closeDetail,
                    onRetryPhoto = viewModel::retryPhoto,
                    onApprove = viewModel::approve,
                    onRejectDraftOpen = viewModel::openRejectDialog,
                    onRejectNoteChange = viewModel::updateRejectNote,
                    onReject = viewModel::reject,
                    onRejectDraftClose = viewModel::closeRejectDialog,
                )
            }
            // The placeholder keeps a top bar whose back arrow calls closeDetail, so the user can
            // still leave while the submission is missing.
            state.detailId != null -> {
                // 已有详情 id 但还找不到对应提交时，先显示占位。
                SnTopBar(title = "背诵详情", onNavigateBack = viewModel::closeDetail)
                SnLoadingView(
                    message = "正在打开这条提交…",
                    modifier = Modifier.weight(1f),
                )
            }
            else -> EnglishList(
                state = state,
                onShowHistoryChange = viewModel::setShowHistory,
                onRefresh = viewModel::refresh,
                onOpenDetail = viewModel::openDetail,
            )
        }
    }
}

/**
 * List mode: top bar, filter row, an optional feedback banner, and one body chosen from loading,
 * error, empty or the submission list.
 */
@Composable
private fun EnglishList(
    state: EnglishReviewUiState,
    onShowHistoryChange: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        SnTopBar(
            title = "英语背诵审核",
            actions = {
                if (state.refreshing) {
                    // While refreshing, the spinner takes the place of the refresh action, so
                    // refresh cannot be tapped again from the bar until refreshing turns false.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(end = SnDimen.space16)
                            .size(SnDimen.iconSmall),
                        color = SnColors.textOnDark,
                        strokeWidth = SnDimen.borderWidth,
                    )
                } else {
                    SnTopBarAction(
                        onClick = onRefresh,
                        contentDescription = "刷新待审核列表",
                        icon = Icons.Filled.Refresh,
                    )
                }
            },
        )

        ReviewFilterRow(
            pendingCount = state.pendingCount,
            showHistory = state.showHistory,
            onShowHistoryChange = onShowHistoryChange,
        )

        // The banner only appears when there is something to show, so no padded empty box takes
        // space above the list.
        if (state.toast != null || state.error != null) {
            Box(
                modifier = Modifier.padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space8),
                contentAlignment = Alignment.TopStart,
            ) {
                EnglishFeedbackBanner(toast = state.toast, error = state.error)
            }
        }

        when {
            // Loading wins over every other case. The full-screen error view is used only when
            // there are no visible items. With items present, an error appears only in the banner
            // above, and the list stays visible.
            state.loading -> SnLoadingView(
                message = "正在加载提交记录…",
                modifier = Modifier.weight(1f),
            )
            state.visible.isEmpty() && state.error != null -> SnErrorView(
                message = state.error,
                modifier = Modifier.weight(1f),
                onRetry = onRefresh,
            )
            // Title and description follow the active filter: with showHistory true the text
            // speaks of past reviews, otherwise of pending submissions.
            state.visible.isEmpty() -> SnEmptyView(
                title = if (state.showHistory) "还没有审核记录" else "没有待审核的背诵",
                modifier = Modifier.weight(1f),
                description = if (state.showHistory) "审核过的提交会一直留在这里，方便回看"
                else "孩子拍照提交后，这里会立刻出现",
                actionLabel = "刷新",
                onAction = onRefresh,
            )
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(
                    horizontal = SnDimen.pageHorizontal,
                    vertical = SnDimen.space12,
                ),
                verticalArrangement = Arrangement.spacedBy(SnDimen.space12),
            ) {
                // submissionId is the item key, so each row keeps its identity across refreshes
                // and filter changes; LazyColumn requires keys to be unique, so two entries
                // sharing a submissionId would fail at runtime.
                items(state.visible, key = { it.submissionId }) { item ->
                    EnglishSubmissionCard(
                        item = item,
                        childName = state.childName(item.childUid),
                        onOpenDetail = { onOpenDetail(item.submissionId) },
                    )
                }
                // These two trailing items come after all submissions, so the credits note is
                // always the last row of a non-empty list.
                item(content = ComposableSingletonsEnglishReviewScreen.listCreditsSpacer)
                item { EnglishCreditsNote() }
            }
        }
    }
}

/**
 * Two equal-width segments whose selection comes only from showHistory; each one calls
 * onShowHistoryChange with a fixed value, even when it is already selected.
 */
@Composable
private fun ReviewFilterRow(
    pendingCount: Int,
    showHistory: Boolean,
    onShowHistoryChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space8),
        horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
        verticalAlignment = Alignment.Top,
    ) {
        // The count appears only when positive: pendingCount 3 gives the label with " 3" appended,
        // and 0 gives the bare label.
        FilterSegment(
            label = if (pendingCount > 0) "待审核 $pendingCount" else "待审核",
            selected = !showHistory,
            onClick = { onShowHistoryChange(false) },
            modifier = Modifier.weight(1f),
        )
        FilterSegment(
            label = "历史",
            selected = showHistory,
            onClick = { onShowHistoryChange(true) },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * 分段切换：白卡 + 描边；选中态反相成黑底白字。
 */
@Composable
private fun FilterSegment(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same shape is used for clip and border, so the fill, the click ripple and the outline
    // all follow the same rounded corners.
    val shape = RoundedCornerShape(SnDimen.radiusBadge)
    // Modifier order matters here: clip comes before background and clickable, so the fill and
    // ripple stay inside the rounded shape, and the border is drawn on top of the fill.
    Box(
        modifier = modifier
            .height(SnDimen.minTouchTarget)
            .clip(shape)
            .background(if (selected) SnColors.ink else SnColors.cardBackground)
            .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) SnColors.paper else SnColors.textSecondary,
            style = SnTypography.typography.labelMedium,
        )
    }
}

/** 列表一行 = 一次提交，不带缩略图。 */
@Composable
internal fun EnglishSubmissionCard(
    item: EnglishSubmissionUi,
    childName: String,
    onOpenDetail: () -> Unit,
) {
    // The whole card is the tap target; it opens the detail through the lambda built by the caller
    // with this item's submissionId.
    SnCard(onClick = onOpenDetail) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = childName,
                    color = SnColors.textPrimary,
                    style = SnTypography.typography.titleSmall,
                )
                Text(
                    text = item.unitText(),
                    color = SnColors.textSecondary,
                    style = SnTypography.typography.bodySmall,
                )
            }
            // Takes the row's remaining width after the weighted text column, so the badge sits at
            // the trailing edge.
            EnglishStatusBadge(status = item.status, text = item.statusText())
        }
        Spacer(Modifier.height(SnDimen.space8))
        Text(
            text = item.itemCountText(),
            color = SnColors.textPrimary,
            style = SnTypography.typography.bodyMedium,
        )
        Spacer(Modifier.height(SnDimen.space4))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = englishTimeText(item.createdAt),
                color = SnColors.textDisabled,
                style = SnTypography.typography.labelSmall,
            )
            // The call-to-action hint appears only for PENDING rows; the weighted spacer pushes it
            // to the far end of the row, opposite the time.
            if (item.status == EnglishReviewStatus.PENDING) {
                Spacer(Modifier.weight(1f))
                Text(
                    text = "点开看照片并审核 →",
                    color = SnColors.ink,
                    style = SnTypography.typography.labelSmall,
                )
            }
        }
        // In the list, a note appears only on rejected rows and only when non-blank. The detail
        // view shows a non-blank note for any status.
        if (item.status == EnglishReviewStatus.REJECTED && !item.note.isNullOrBlank()) {
            Spacer(Modifier.height(SnDimen.space8))
            Text(
                text = "备注：${item.note}",
                color = SnColors.textSecondary,
                style = SnTypography.typography.bodySmall,
            )
        }
    }
}

/**
 * 审核状态徽标：黑底白字=待审核，白底描边=已通过，已驳回另叠阴影。
 */
@Composable
fun EnglishStatusBadge(status: EnglishReviewStatus, text: String) {
    // Maps each of the four statuses to a fill and a text colour. UNKNOWN shares REJECTED's wash
    // fill but uses secondary text and gets no hatch.
    val shape = RoundedCornerShape(SnDimen.radiusBadge)
    // Exhaustive when with no else branch, so adding a value to EnglishReviewStatus stops this
    // from compiling until it is mapped here and below.
    val container = when (status) {
        EnglishReviewStatus.PENDING -> SnColors.ink
        EnglishReviewStatus.APPROVED -> SnColors.cardBackground
        EnglishReviewStatus.REJECTED, EnglishReviewStatus.UNKNOWN -> SnColors.wash
    }
    val content = when (status) {
        EnglishReviewStatus.PENDING -> SnColors.paper
        EnglishReviewStatus.APPROVED, EnglishReviewStatus.REJECTED -> SnColors.ink
        EnglishReviewStatus.UNKNOWN -> SnColors.textSecondary
    }
    // The hatch is applied after background and before border, so it covers the fill but sits
    // under the outline; the padding comes last and insets only the text.
    Box(
        modifier = Modifier
            .clip(shape)
            .background(container)
            // 已驳回额外叠一层阴影。
            .then(if (status == EnglishReviewStatus.REJECTED) Modifier.snHatch() else Modifier)
            .border(width = SnDimen.borderWidth, color = SnColors.panelBorder, shape = shape)
            .padding(horizontal = SnDimen.space8, vertical = SnDimen.space4),
    ) {
        Text(
            text = text,
            color = content,
            style = SnTypography.typography.labelSmall,
        )
    }
}

/**
 * Detail mode: a scrolling body with the photo, metadata, any review error and note, then a fixed
 * bottom bar chosen by status; the reject dialog is drawn outside this Column.
 */
@Composable
private fun EnglishDetail(
    state: EnglishReviewUiState,
    detail: EnglishSubmissionUi,
    childName: String,
    onBack: () -> Unit,
    onRetryPhoto: () -> Unit,
    onApprove: (Int) -> Unit,
    onRejectDraftOpen: () -> Unit,
    onRejectNoteChange: (String) -> Unit,
    onReject: () -> Unit,
    onRejectDraftClose: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        SnTopBar(title = "背诵详情", onNavigateBack = onBack)

        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(
                horizontal = SnDimen.pageHorizontal,
                vertical = SnDimen.space16,
            ),
            verticalArrangement = Arrangement.spacedBy(SnDimen.space16),
        ) {
            // The photo comes from state.photo, not from the submission; onRetryPhoto lets the
            // photo area ask the view model to load it again.
            item { EnglishPhotoArea(submission = detail, photo = state.photo, onRetry = onRetryPhoto) }
            item { SubmissionMetaCard(detail = detail, childName = childName) }
            // reviewError is shown here in the body, while errors from a reject attempt go to
            // rejectError inside the dialog.
            if (state.reviewError != null) {
                item {
                    EnglishFeedbackBanner(toast = null, error = state.reviewError)
                }
            }
            if (!detail.note.isNullOrBlank()) {
                item {
                    // The note is the reviewer's; it is titled as a rejection note or a review note
                    // depending on status.
                    SnInfoCard(
                        title = if (detail.status == EnglishReviewStatus.REJECTED) "驳回备注" else "审核备注",
                        body = detail.note,
                    )
                }
            }
            item(content = ComposableSingletonsEnglishReviewScreen.detailCreditsSpacer)
            item { EnglishCreditsNote() }
        }

        // Only PENDING gets the action buttons. APPROVED, REJECTED and UNKNOWN all fall to the
        // read-only ReviewedBar, so those cannot be reviewed from this screen.
        if (detail.status == EnglishReviewStatus.PENDING) {
            ApprovalBar(
                reviewing = state.reviewing,
                onApprove = onApprove,
                onRejectDraftOpen = onRejectDraftOpen,
            )
        } else {
            ReviewedBar(detail = detail)
        }
    }

    // Drawn as a sibling of the Column, so the sheet overlays the whole detail while rejectOpen is
    // true.
    if (state.rejectOpen) {
        RejectDialog(
            rejectNote = state.rejectNote,
            // 只有驳回在提交时才锁住弹窗。
            submitting = state.reviewing == EnglishReviewAction.REJECT,
            error = state.rejectError,
            onNoteChange = onRejectNoteChange,
            onReject = onReject,
            onClose = onRejectDraftClose,
        )
    }
}

/** 详情里的备注卡：小标题 + 正文。 */
@Composable
private fun SnInfoCard(title: String, body: String) {
    // Title and body in a soft card, with a small gap between them.
    SnSoftCard {
        Text(title, style = SnTypography.typography.labelSmall, color = SnColors.textSecondary)
        Spacer(Modifier.height(SnDimen.space4))
        Text(body, style = SnTypography.typography.bodyMedium, color = SnColors.textPrimary)
    }
}

/** 列表和详情末尾的说明：通过奖励记到哪里。 */
@Composable
private fun EnglishCreditsNote() {
    // The 30 and 50 minutes in this text are written by hand; they must be changed together with
    // the values ApprovalBar passes to onApprove.
    Text(
        text = "通过后奖励的 30 / 50 分钟会加到孩子今天的可用时长里，孩子端立刻能看到。",
        color = SnColors.textDisabled,
        style = SnTypography.typography.labelSmall,
    )
}

/** 详情页的提交信息：孩子、单元、数量、时间和状态。 */
@Composable
internal fun SubmissionMetaCard(
    detail: EnglishSubmissionUi,
    childName: String,
) {
    // Rows appear in a fixed order. The review-time row is added only when reviewedAt is
    // non-blank, so pending submissions show five rows and reviewed ones usually six.
    SnCard {
        MetaRow(label = "孩子", value = childName)
        MetaRow(label = "单元", value = detail.unitText())
        // Built directly from itemCount here, while the list card uses itemCountText() for the
        // same value.
        MetaRow(label = "本次背诵", value = "${detail.itemCount} 个词/句")
        MetaRow(label = "提交时间", value = englishTimeText(detail.createdAt))
        MetaRow(label = "状态", value = detail.statusText())
        if (!detail.reviewedAt.isNullOrBlank()) {
            MetaRow(label = "审核时间", value = englishTimeText(detail.reviewedAt))
        }
    }
}

@Composable
private fun MetaRow(label: String, value: String) {
    // The label takes the fixed metaLabelWidth and the value fills the rest with weight 1f; top
    // alignment keeps a wrapped multi-line value level with its label's first line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SnDimen.space4),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(metaLabelWidth),
            color = SnColors.textSecondary,
            style = SnTypography.typography.labelMedium,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = SnColors.textPrimary,
            style = SnTypography.typography.bodyMedium,
        )
    }
}

/**
 * 待审核底部操作区：通过 +30 / 通过 +50 / 驳回。
 */
@Composable
private fun ApprovalBar(
    reviewing: EnglishReviewAction?,
    onApprove: (Int) -> Unit,
    onRejectDraftOpen: () -> Unit,
) {
    // reviewing holds the action in flight, if any. Any non-null value disables all three buttons,
    // so only one review request can be started at a time from here.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space12),
    ) {
        // The spinner appears only on the button whose action matches reviewing: APPROVE_30 here,
        // APPROVE_50 on the secondary button.
        SnPrimaryButton(
            text = "通过 · +30 分钟",
            enabled = reviewing == null,
            loading = reviewing == EnglishReviewAction.APPROVE_30,
            onClick = { onApprove(30) },
        )
        Spacer(Modifier.height(SnDimen.space8))
        Row(
            horizontalArrangement = Arrangement.spacedBy(SnDimen.space8),
            verticalAlignment = Alignment.Top,
        ) {
            SnSecondaryButton(
                text = "通过 · +50 分钟",
                enabled = reviewing == null,
                loading = reviewing == EnglishReviewAction.APPROVE_50,
                modifier = Modifier.weight(1f),
                onClick = { onApprove(50) },
            )
            // Reject has no loading state of its own; it only opens the dialog, where the submit
            // progress is shown.
            SnOutlineButton(
                text = "驳回",
                enabled = reviewing == null,
                modifier = Modifier.weight(1f),
                onClick = onRejectDraftOpen,
            )
        }
        Spacer(Modifier.height(SnDimen.space8))
        Text(
            text = "背得多时用 +50；通过后奖励会立刻加到孩子今天的可用时长。",
            color = SnColors.textDisabled,
            style = SnTypography.typography.labelSmall,
        )
    }
}

/** 阅后态只读：状态徽标 + 审核时间。 */
@Composable
private fun ReviewedBar(
    detail: EnglishSubmissionUi,
) {
    // Read-only footer for submissions that are not pending: the badge, then either the review
    // time or a generic line when reviewedAt is blank.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SnDimen.pageHorizontal, vertical = SnDimen.space12),
    ) {
        EnglishStatusBadge(status = detail.status, text = detail.statusText())
        Spacer(Modifier.height(SnDimen.space8))
        Text(
            text = if (detail.reviewedAt.isNullOrBlank()) "这次提交已经处理过"
            else "审核于 ${englishTimeText(detail.reviewedAt)}",
            color = SnColors.textSecondary,
            style = SnTypography.typography.labelSmall,
        )
    }
}

/**
 * 驳回弹窗：备注可空，点"确认驳回"才提交。
 */
@Composable
private fun RejectDialog(
    rejectNote: String,
    submitting: Boolean,
    error: String?,
    onNoteChange: (String) -> Unit,
    onReject: () -> Unit,
    onClose: () -> Unit,
) {
    // 错误和提交中提示放在弹窗内容里。
    SnPickerSheet(
        title = "驳回这次背诵",
        note = "孩子会看到你的备注，并按提示重背一遍",
        confirmText = "确认驳回",
        onDismiss = onClose,
        onConfirm = onReject,
        confirmEnabled = !submitting,
    ) {
        // Disabled while submitting, together with the confirm button, so the note cannot change
        // under a request that is already in flight.
        SnTextField(
            label = "备注（可选）",
            placeholder = "例如：第 3 个单词拼错了，再写一遍",
            value = rejectNote,
            onValueChange = onNoteChange,
            singleLine = false,
            enabled = !submitting,
        )
        Spacer(Modifier.height(SnDimen.space8))
        Text(
            text = "写清哪里错了，孩子才知道怎么改；不写也能驳回。",
            color = SnColors.textDisabled,
            style = SnTypography.typography.labelSmall,
        )
        // Errors from the reject attempt are drawn inside the sheet, so they stay visible while
        // the dialog remains open.
        if (error != null) {
            Spacer(Modifier.height(SnDimen.space12))
            EnglishFeedbackBanner(toast = null, error = error)
        }
        // The centred progress text is the only feedback that reject is in progress, since the
        // reject button in ApprovalBar has no spinner.
        if (submitting) {
            Spacer(Modifier.height(SnDimen.space12))
            Text(
                text = "正在提交…",
                modifier = Modifier.fillMaxWidth(),
                color = SnColors.textSecondary,
                textAlign = TextAlign.Center,
                style = SnTypography.typography.labelSmall,
            )
        }
    }
}

/**
 * Shared by the list (toast and error), the detail body (error only) and the reject dialog (error
 * only).
 */
@Composable
fun EnglishFeedbackBanner(
    toast: String?,
    error: String?,
) {
    // Returns without composing anything when both are null, so callers can pass optional values
    // without checking them first.
    if (toast == null && error == null) return
    // The error block comes first and the toast below it; the spacer between them is added only
    // when both are present.
    Column {
        if (error != null) {
            val shape = RoundedCornerShape(SnDimen.radiusCard)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(SnColors.wash)
                    // 错误面叠一层阴影。
                    .snHatch()
                    .border(SnDimen.borderWidth, SnColors.panelBorder, shape)
                    .padding(SnDimen.cardPadding),
            ) {
                Text(
                    text = error,
                    color = SnColors.textPrimary,
                    style = SnTypography.typography.bodyMedium,
                )
            }
            if (toast != null) Spacer(Modifier.height(SnDimen.space8))
        }
        if (toast != null) {
            Text(
                text = toast,
                color = SnColors.textSecondary,
                style = SnTypography.typography.bodyMedium,
            )
        }
    }
}
