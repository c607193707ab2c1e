/*
 * Tracks a recitation photo from idle, through loading, to either a decoded bitmap or a failure
 * message.
 */
package com.brivafen.parent.ui.english

import android.graphics.Bitmap

/**
 * 背诵照片加载态 / photo load state.
 */
sealed interface EnglishPhotoState {
    data object Idle : EnglishPhotoState
    data object Loading : EnglishPhotoState
    data class Ready(val bitmap: Bitmap) : EnglishPhotoState
    data class Failed(val message: String) : EnglishPhotoState
}
