package com.brivafen.parent.ui.english

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brivafen.common.ui.theme.SnDimen

/** Spacer items for the EnglishReviewScreen lists (list, then detail). */
object ComposableSingletonsEnglishReviewScreen {
    /**
     * Held in an object so each spacer lambda is created once and reused across recompositions;
     * the list gets the larger gap before its credits note.
     */
    internal val listCreditsSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(SnDimen.space24))
    }

    internal val detailCreditsSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(SnDimen.space8))
    }
}
