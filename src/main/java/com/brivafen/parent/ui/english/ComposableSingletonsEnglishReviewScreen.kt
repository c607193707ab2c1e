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
     * lambda_1 gives the larger gap.
     */
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(SnDimen.space24))
    }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(SnDimen.space8))
    }
}
