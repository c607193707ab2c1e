package com.brivafen.parent.ui.english

import com.brivafen.parent.data.EnglishSubmissionUi

/**
 * Click handler that passes only the submission id to onOpen, not the whole item.
 */
private class EnglishListOpenAction(
    private val onOpen: (String) -> Unit,
    private val item: EnglishSubmissionUi,
) : () -> Unit {
    override fun invoke() {
        onOpen(item.submissionId)
    }
}
