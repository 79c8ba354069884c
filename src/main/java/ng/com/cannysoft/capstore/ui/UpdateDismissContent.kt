/*
 * Renders the update dialog's dismiss button, which resets the shared release, downloaded file and
 * error states that the dialog reads.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import ng.com.cannysoft.capstore.data.AppRelease

// Clears the update dialog state; disabled while a download is running.
@Composable
fun UpdateDismissContent(updateDownloading: MutableState<Boolean>, available: MutableState<AppRelease?>, updateApk: MutableState<File?>, updateError: MutableState<String?>) {
    // The downloading check is repeated inside onClick as well as in enabled; the label reads
    // Close once a file is set, otherwise Not now.
    TextButton(onClick = { if (!updateDownloading.value) { available.value = null; updateApk.value = null; updateError.value = null } }, enabled = !updateDownloading.value) { Text(if (updateApk.value != null) "Close" else "Not now") }
}
