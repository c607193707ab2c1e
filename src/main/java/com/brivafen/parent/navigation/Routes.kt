/*
 * Navigation route strings; childSettings("42") yields "childSettings/42", filling the
 * CHILD_SETTINGS placeholder.
 */
package com.brivafen.parent.navigation

object Routes {
    const val UNLOCK = "unlock"
    const val LOGIN = "login"
    const val MAIN = "main"
    const val CHILD_SETTINGS = "childSettings/{childUid}"
    fun childSettings(childUid: String) = "childSettings/$childUid"
}
