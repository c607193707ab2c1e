package com.brivafen.parent.ui.english

import com.brivafen.parent.data.EnglishSubmissionUi

/**
 * Items that share a content type can reuse each other's compositions while scrolling.
 */
private class EnglishListContentTypeSelector(
    private val contentType: (EnglishSubmissionUi) -> Any,
    private val items: List<EnglishSubmissionUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
