package com.brivafen.parent.ui.english

/**
 * Returns null for every item, so no key is supplied and items are tracked by position.
 */
private object EnglishListDefaultKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
