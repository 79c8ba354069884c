/*
 * The settings tab: the light / dark theme, the records backup (export to a file the user picks,
 * import from one by merging or replacing), the update check with its download dialog, and the
 * developer's contact. Backups report through the app's flashes; the update check through its
 * callbacks.
 */
package ng.com.cannysoft.capstore.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import ng.com.cannysoft.capstore.data.AppRelease

/**
 * The screen itself keeps only the replace flag; export, import and the update check all run
 * through session, and the file picker answers arrive later in the launcher callbacks below.
 */
@Composable
internal fun SettingsScreen(session: SessionViewModel) {
    val context = LocalContext.current
    // Kept across a recreation, which the system file picker may cause.
    var replace by rememberSaveable { mutableStateOf(false) }
    // The argument passed to launch is only the suggested file name; a null uri means the picker
    // was closed without choosing, so nothing is exported.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) session.exportRecords(uri)
    }
    // replace is read when the picked file comes back, not when the button was tapped, so the
    // buttons must set it before launching; a null uri skips the import.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) session.importRecords(uri, replace)
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PageTitle("Settings")
        PaperCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label reads LocalDarkTheme, so it follows whatever theme that composition
                // local currently holds.
                Text(if (LocalDarkTheme.current) "Dark theme" else "Light theme", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                ThemeToggle()
            }
        }
        PaperCard(Modifier.fillMaxWidth()) {
            Text("Records", style = MaterialTheme.typography.titleMedium)
            Text(
                "Save a copy of every record to a file, or bring records back from one. Merging keeps the records here and skips duplicates; replacing swaps them for the file's.",
                color = Muted, modifier = Modifier.padding(vertical = 8.dp),
            )
            Button(
                onClick = { exportLauncher.launch("capstore-records.zip") },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Brand, contentColor = Color.White),
            ) { LabeledIcon(Lucide.Download, "Export records") }
            // Setting replace to false first keeps an earlier replace choice from turning this
            // into a replacing import; the octet-stream type lets files the system labels as
            // generic binary be picked as well.
            OutlinedButton(onClick = { replace = false; importLauncher.launch(arrayOf("application/zip", "application/octet-stream")) }, modifier = Modifier.fillMaxWidth()) {
                LabeledIcon(Lucide.Upload, "Import and merge")
            }
            // Same launcher as merging; whichever of the two buttons was tapped last decides the
            // flag handed to importRecords.
            OutlinedButton(onClick = { replace = true; importLauncher.launch(arrayOf("application/zip", "application/octet-stream")) }, modifier = Modifier.fillMaxWidth()) {
                LabeledIcon(Lucide.Upload, "Import and replace")
            }
        }
        PaperCard(Modifier.fillMaxWidth()) {
            Text("App update", style = MaterialTheme.typography.titleMedium)
            UpdateSection(session)
        }
        PaperCard(Modifier.fillMaxWidth()) { DeveloperContact(context) }
    }
}

/**
 * The update check: its answer shows under the button, and a release on offer opens a dialog that
 * downloads it with a progress bar.
 */
@Composable
internal fun UpdateSection(session: SessionViewModel) {
    // While session reports busy the check button is disabled, so a second check cannot be started
    // from here during one.
    val busy by session.busy.collectAsState()
    // These states use remember, so they do not survive a recreation; an open update dialog closes
    // then, since available is reset to null.
    var checked by remember { mutableStateOf<String?>(null) }
    val available = remember { mutableStateOf<AppRelease?>(null) }
    val updateApk = remember { mutableStateOf<File?>(null) }
    val updateError = remember { mutableStateOf<String?>(null) }
    val updateDownloading = remember { mutableStateOf(false) }
    // Holds bytes read and total bytes; a total of 0 or less is treated as unknown by the progress
    // bar below.
    var progress by remember { mutableStateOf(0L to 0L) }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Clearing checked on each tap hides the previous answer until the new callback arrives; a
        // non-null release from that callback opens the dialog.
        OutlinedButton(
            onClick = { checked = null; session.checkUpdate { notice, release -> checked = notice; available.value = release } },
            enabled = !busy, modifier = Modifier.fillMaxWidth(),
        ) { LabeledIcon(Lucide.RefreshCw, "Check for an update") }
        checked?.let { Text(it, color = Muted) }
    }

    // With no release on offer nothing past the button column is shown.
    val release = available.value ?: return
    // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog open;
    // only the dismiss button content can close it.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Version ${release.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (release.notes.isNotBlank()) Text(release.notes)
                if (updateDownloading.value) {
                    val (read, total) = progress
                    // With a known total the bar is determinate, e.g. 512000 of 1024000 bytes
                    // gives 0.5; otherwise an indeterminate bar runs.
                    if (total > 0) LinearProgressIndicator(progress = { read.toFloat() / total }, Modifier.fillMaxWidth())
                    else LinearProgressIndicator(Modifier.fillMaxWidth())
                    // Integer division: 1536 bytes shows as 1 KB.
                    Text("${read / 1024} KB downloaded", color = Muted)
                }
                // Once onDone hands back a file its name shows here, and the Download button
                // disappears because updateApk is no longer null.
                updateApk.value?.let { Text("Downloaded: ${it.name}") }
                updateError.value?.let { Text(it, color = Danger) }
            }
        },
        confirmButton = {
            if (updateApk.value == null) {
                // Tapping clears the last error and marks the download as running, which disables
                // this button; onDone ends that state and stores the file and error, so after an
                // error with no file the button returns for another try.
                TextButton(
                    onClick = {
                        updateDownloading.value = true
                        updateError.value = null
                        session.downloadUpdate(
                            release,
                            onProgress = { read, total -> progress = read to total },
                            onDone = { file, error ->
                                updateDownloading.value = false
                                updateApk.value = file
                                updateError.value = error
                            },
                        )
                    },
                    enabled = !updateDownloading.value,
                ) { Text("Download") }
            }
        },
        dismissButton = { UpdateDismissContent(updateDownloading, available, updateApk, updateError) },
    )
}
