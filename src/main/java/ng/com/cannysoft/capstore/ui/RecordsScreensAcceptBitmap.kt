/*
 * Decodes the image at uri through decodePortrait, and any error propagates to the caller.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun acceptCollectorBitmap(context: Context, uri: Uri): Bitmap =
    decodePortrait(context, uri)
