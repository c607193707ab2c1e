package com.brivafen.parent.ui.english

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivafen.parent.data.EnglishSubmissionUi

/**
 * Meta card item. childName arrives already resolved, so this item does no lookup.
 */
private class EnglishDetailMetaItem(
    private val submission: EnglishSubmissionUi,
    private val childName: String,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SubmissionMetaCard(submission, childName)
    }
}
