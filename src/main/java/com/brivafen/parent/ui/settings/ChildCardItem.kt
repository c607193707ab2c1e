package com.brivafen.parent.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivafen.common.data.remote.dto.ChildCardDto
import com.brivafen.common.ui.component.SnCard

/**
 * Renders one [ChildCardDto] of the settings tab's child list as a clickable card.
 */
internal class ChildCardItem(
    private val items: List<ChildCardDto>,
    private val onChildClick: (ChildCardDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must fall within items, so the lazy list's item count has to equal items.size;
        // otherwise this throws IndexOutOfBoundsException.
        val dto = items[index]
        // Click handler is rebuilt only when the callback or the card changes.
        val onClick = remember(onChildClick, dto) { childClickAction(onChildClick, dto) }
        SnCard(onClick = onClick, content = { childCardContent(dto) })
    }
}
