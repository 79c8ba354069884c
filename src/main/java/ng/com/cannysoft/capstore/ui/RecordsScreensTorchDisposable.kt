/*
 * Turns the torch off when the camera screen's disposable effect ends.
 */
package ng.com.cannysoft.capstore.ui

import androidx.camera.core.Camera
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class RecordsScreensTorchDisposable(
    private val scope: DisposableEffectScope,
    private val cameraDelegate: MutableState<Camera?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing while no camera is held, and any exception from enableTorch is discarded.
        runCatching { cameraDelegate.value?.cameraControl?.enableTorch(false) }
    }
}
