package com.brivafen.parent.ui.english

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivafen.parent.data.EnglishSubmissionUi

private class EnglishListItemContent(
    private val items: List<EnglishSubmissionUi>,
    private val state: EnglishReviewUiState,
    private val onOpen: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must stay within items, or this throws.
        val item = items[index]
        // The child's name is looked up from state by each item's childUid.
        EnglishSubmissionCard(
            submission = item,
            childName = state.childName(item.childUid),
            onOpen = { onOpen(item.submissionId) },
        )
    }
}
