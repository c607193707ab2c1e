package com.brivafen.parent.ui.english

import com.brivafen.parent.data.EnglishSubmissionUi

/**
 * index must be within items. Keys must be unique, because lazy lists reject duplicate keys.
 */
private class EnglishListKeySelector(
    private val key: (EnglishSubmissionUi) -> Any,
    private val items: List<EnglishSubmissionUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
