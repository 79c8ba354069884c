/*
 * Holds the collector photo handler's inputs so the object can be passed where a one-argument
 * function is expected.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/* Forwards the camera app's answer, together with the captured state, to [onCollectorPhotoTaken]. */
class CollectorPhotoCallback(
    val pendingUri: MutableState<Uri?>,
    val scope: CoroutineScope,
    val context: Context,
    val portrait: MutableState<Bitmap?>,
    val error: MutableState<String?>,
) : (Boolean) -> Any? {
    /** The handler's return value is passed back unchanged. */
    override fun invoke(value: Boolean): Any? =
        onCollectorPhotoTaken(pendingUri, scope, context, portrait, error, value)
}
