/*
 * Deletes a photo by id, then either flashes a confirmation or writes a closed-shop message into
 * an error state.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.data.LedgerRepository
import ng.com.cannysoft.capstore.data.PhotoEntity
import ng.com.cannysoft.capstore.data.ShopClosedException

internal suspend fun deletePhotoAndNotify(
    repository: LedgerRepository,
    photo: PhotoEntity,
    context: Context,
    error: MutableState<String?>,
) {
    try {
        // If this throws, the flash is skipped; exception types other than ShopClosedException
        // propagate to the calling coroutine.
        repository.deletePhoto(photo.id)
        (context.applicationContext as CapStoreApp).flash("Photo removed.")
    } catch (e: ShopClosedException) {
        error.value = e.message
    }
}
