/*
 * One customer: CustomerDetailHeader over the customer's record timeline, and the dialogs the
 * header's flags open (edit profile, deactivate / reactivate, photo, money) plus the one for
 * correcting or removing a money line of the timeline. Everything reads and writes through
 * CustomerDetailViewModel, watched on customerId.
 */
package ng.com.cannysoft.capstore.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.cannysoft.capstore.data.ShopRecord
import ng.com.cannysoft.capstore.data.formatNaira

/**
 * Builds one lazy list from the header item followed by the items that RecordsScreensListContent
 * adds. Once the customer row has loaded, it also draws whichever dialogs are open. The dialog
 * flags are remembered here and handed to the header, which only raises them, and the dialogs
 * below lower them again.
 */
@Composable
internal fun CustomerDetailScreen(
    customerId: String,
    onDashboard: () -> Unit,
    onOrderClick: (String) -> Unit,
    onReceive: (String) -> Unit,
    onCollect: (String) -> Unit,
    showBack: Boolean = true,
) {
    val model: CustomerDetailViewModel = viewModel()
    // Keyed on customerId, so a new id starts a fresh watch. The customer, record and message
    // flows collected below then follow that customer.
    LaunchedEffect(customerId) { model.watch(customerId) }
    val customer = model.customer.collectAsState(null)
    val record = model.record.collectAsState(emptyList())
    val message = model.message.collectAsState()
    // Read once and used twice: it gates the header's editing controls, and its negation goes to
    // RecordsScreensListContent.
    val readOnly = LocalReadOnly.current
    val context = LocalContext.current
    // This scope belongs to the composition, so a photo decode launched from the chooser's result
    // is cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    val menu = remember { mutableStateOf(false) }
    val edit = remember { mutableStateOf(false) }
    val confirmDeactivate = remember { mutableStateOf(false) }
    val photoChooser = remember { mutableStateOf(false) }
    val moneyDialog = remember { mutableStateOf(false) }
    // The money line of the timeline picked for correcting or removing.
    val chosen = remember { mutableStateOf<ShopRecord?>(null) }
    val showAll = remember { mutableStateOf(false) }
    val row = customer.value
    // A plain snapshot for the header's amount and colour. It is 0 while the row is still null,
    // which balanceColor shows in Ink.
    val balanceKobo = row?.balanceKobo ?: 0L
    // The same balance as a State for the timeline. Because customer is read inside
    // derivedStateOf, the value stays current even though remember has no key.
    val balance = remember { derivedStateOf { customer.value?.balanceKobo ?: 0L } }
    // The photo launchers stay here, not in the photo dialog: the dialog closes before their results come back.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let(model::savePhoto)
    }
    // Only a granted camera permission goes on to open the camera, and a refusal does nothing.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) take.launch(null)
    }
    // A null uri, such as a cancelled picker, does nothing. The decode runs on Dispatchers.IO, and
    // savePhoto is then called from the scope's own context.
    val choose = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { model.savePhoto(withContext(Dispatchers.IO) { decodePortrait(context, uri) }) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().clearFocusOnTap(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // The arguments are positional, so they must follow CustomerDetailHeader's parameter
            // order. onDashboard fills its onBack, onOrderClick its onOpenOrder, and onCollect its
            // onChooseCollect.
            CustomerDetailHeader(
                showBack, onDashboard, row, readOnly, menu, model, edit, confirmDeactivate, context,
                photoChooser, balanceKobo, balanceColor(balanceKobo), moneyDialog, message,
                onReceive, onOrderClick, onCollect,
            )
        }
        // The customer has no photos of their own; money lines are picked into chosen.
        RecordsScreensListContent(
            record.value, emptyList(), { showAll.value = !showAll.value }, showAll, message, balance, !readOnly, {}, chosen,
        )(this)
    }

    // Every dialog below reads the loaded row, so none is drawn while the customer is still null.
    if (row == null) return
    if (edit.value) {
        // These remember calls sit inside the if, so their state is dropped when the dialog
        // closes. The next opening starts again from the row's current name, phone and note.
        val name = remember { mutableStateOf(row.name) }
        val phone = remember { mutableStateOf(row.phone) }
        val note = remember { mutableStateOf(row.note) }
        // Save stays disabled while the name is blank; phone and note may be left empty.
        AlertDialog(
            onDismissRequest = { edit.value = false },
            title = { Text("Edit customer") },
            text = { CustomerFields(name, phone, note) },
            confirmButton = {
                TextButton(
                    onClick = { model.saveProfile(name.value, phone.value, note.value); edit.value = false },
                    enabled = name.value.isNotBlank(),
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { edit.value = false }) { Text("Cancel") } },
        )
    }
    if (confirmDeactivate.value) {
        // The callback lowers this dialog's flag and the menu's, then calls setActive. It is given
        // the opposite of row.active, so one dialog serves both deactivating and reactivating.
        val toggle = CustomerActiveCallback(confirmDeactivate, scope, context, model, menu)
        AlertDialog(
            onDismissRequest = { confirmDeactivate.value = false },
            title = { Text(if (row.active) "Deactivate customer?" else "Reactivate customer?") },
            text = {
                Text(
                    if (row.active) "${row.name} leaves the customer list. Cap records stay saved."
                    else "${row.name} comes back to the customer list."
                )
            },
            confirmButton = { TextButton(onClick = { toggle(!row.active) }) { Text(if (row.active) "Deactivate" else "Reactivate") } },
            dismissButton = { TextButton(onClick = { confirmDeactivate.value = false }) { Text("Cancel") } },
        )
    }
    // The chooser only starts a launcher. Results come back to the launchers declared above, after
    // this dialog has already closed.
    if (photoChooser.value) {
        CustomerPhotoDialog(photoChooser, context, take, askCamera, choose)
    }
    if (moneyDialog.value) {
        // Both fields start empty each time the dialog opens, because their remember sits inside
        // the if.
        val amount = remember { mutableStateOf("") }
        val note = remember { mutableStateOf("") }
        // Only deposits are added here. addMoney gets the fixed kind "deposit" with the raw amount
        // text and the note, and Save needs a non-blank amount.
        AlertDialog(
            onDismissRequest = { moneyDialog.value = false },
            title = { Text("Add a deposit") },
            text = {
                Column {
                    NairaAmountField(amount.value, { amount.value = it }, "Amount", Modifier.fillMaxWidth())
                    OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text("Note") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { model.addMoney("deposit", amount.value, note.value); moneyDialog.value = false },
                    enabled = amount.value.isNotBlank(),
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { moneyDialog.value = false }) { Text("Cancel") } },
        )
    }
    // Composed on every pass rather than behind a flag. It is given chosen, which the timeline
    // fills when a money line is picked, together with the model's correct and remove functions.
    MoneyLineDialog(chosen, model::correctMoney, model::removeMoney)
}

/** Take a photo with the camera (asking for the camera first) or choose one; either is saved as the customer's photo. */
@Composable
private fun CustomerPhotoDialog(
    photoChooser: MutableState<Boolean>,
    context: Context,
    take: ActivityResultLauncher<Void?>,
    askCamera: ActivityResultLauncher<String>,
    choose: ActivityResultLauncher<String>,
) {
    // confirmButton is empty, so the dialog is left by one of the two choices in its body, by
    // Cancel, or by dismissing it.
    AlertDialog(
        onDismissRequest = { photoChooser.value = false },
        title = { Text("Customer photo") },
        text = {
            Column {
                // The flag is lowered first. If the camera permission is already granted, the
                // camera opens at once; otherwise the permission request runs, and askCamera's
                // result decides.
                TextButton(onClick = {
                    photoChooser.value = false
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) take.launch(null)
                    else askCamera.launch(Manifest.permission.CAMERA)
                }) { Text("Take a photo") }
                TextButton(onClick = { photoChooser.value = false; choose.launch("image/*") }) { Text("Choose a photo") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { photoChooser.value = false }) { Text("Cancel") } },
    )
}

/** Closes the deactivate / reactivate dialog and the menu, then saves the customer's new active flag. */
internal fun onCustomerActiveChosen(
    dialog: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    model: CustomerDetailViewModel,
    menu: MutableState<Boolean>,
    active: Boolean,
) {
    // Both flags are lowered before setActive is called, so the dialog and the menu close without
    // waiting on the save.
    dialog.value = false
    menu.value = false
    model.setActive(active)
}

/** Up to two initials of a name ("Ada Obi" -> "AO"); blank gives "". */
internal fun customerInitials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.first().uppercase() }

/** A balance the customer owes reads in the danger colour, a credit in green. */
@Composable
internal fun balanceColor(kobo: Long): Color = when {
    // The sign alone picks the colour. For example, 5000 gives Danger, -5000 gives OkGreen, and 0
    // falls through to Ink.
    kobo > 0L -> Danger
    kobo < 0L -> OkGreen
    else -> Ink
}
