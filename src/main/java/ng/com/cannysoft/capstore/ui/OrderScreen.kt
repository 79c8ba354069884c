/*
 * One order: who brought it, its caps and money, the actions OrderViewModel offers and the order's
 * record timeline. Every action goes through the view model (photos through deletePhotoAndNotify);
 * a refusal of the closed shop shows as the model's message. The dialogs are picked by one state
 * holding the open dialog's name. "More caps" can photograph the new caps with CapCamera.
 */
package ng.com.cannysoft.capstore.ui

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.data.PhotoEntity
import ng.com.cannysoft.capstore.data.ShopRecord
import ng.com.cannysoft.capstore.data.formatCustomerBalance
import ng.com.cannysoft.capstore.data.formatNaira
import ng.com.cannysoft.capstore.data.formatReceived
import ng.com.cannysoft.capstore.data.formatWhen

/** How many records the timeline shows until "Show all" is tapped. */
private const val RECORDS_SHOWN = 8

/**
 * The screen renders one order and its dialogs. While shootingMore is true, CapCamera replaces the
 * whole screen. When there is no order, only the head is drawn, and no dialog.
 */
@Composable
internal fun OrderScreen(capId: String, onDashboard: () -> Unit, onCamera: (String) -> Unit, onCustomerClick: (String) -> Unit) {
    val model: OrderViewModel = viewModel()
    // The effect runs model.watch with this id, and it starts again whenever capId changes.
    LaunchedEffect(capId) { model.watch(capId) }
    // These read null or empty until their flows first emit.
    val order = model.order.collectAsState(null)
    val caps = model.caps.collectAsState(emptyList())
    val photos = model.photos.collectAsState(emptyList())
    val money = model.money.collectAsState(emptyList())
    val record = model.record.collectAsState(emptyList())
    val customer = model.customer.collectAsState(null)
    val message = model.message.collectAsState()
    // In read-only mode the overflow menu and all action buttons are hidden, and so are the camera
    // and remove buttons and the photo removal.
    val readOnly = LocalReadOnly.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository comes from the application's container and is used only to remove a photo
    // from the viewer.
    val repository = (context.applicationContext as CapStoreApp).container.repository

    // An empty string means no dialog. Each other value ("deposit", "charge", "label", "count",
    // "delete", "more", "handover") picks one branch of the when further down.
    val dialog = remember { mutableStateOf("") }
    val menu = remember { mutableStateOf(false) }
    // The handover dialog and the timeline head show this message. The photo callbacks and the
    // photo removal fill it.
    val error = remember { mutableStateOf<String?>(null) }
    val showAll = remember { mutableStateOf(false) }
    // This holds the money line picked on the timeline. MoneyLineDialog draws only while it is
    // set.
    val chosen = remember { mutableStateOf<ShopRecord?>(null) }
    val viewing = remember { mutableStateOf<PhotoEntity?>(null) }
    // These three live at screen level, not inside the "more" branch. While CapCamera is open the
    // function returns before the when, so state remembered inside the branch would be lost
    // between shots.
    val moreCount = remember { mutableStateOf("") }
    val moreCharge = remember { mutableStateOf("") }
    val moreShots = remember { mutableStateListOf<File>() }
    val shootingMore = remember { mutableStateOf(false) }
    // This is the media entry handed to the camera app, kept until the result comes back.
    val pendingUri = remember { mutableStateOf<Uri?>(null) }
    // This holds the decoded collector photo. It outlives the handover dialog, so both its confirm
    // and its cancel clear it.
    val portrait = remember { mutableStateOf<Bitmap?>(null) }

    // Every line whose type is not "charge" counts as paid. For example, a 5000 kobo charge and a
    // 2000 kobo deposit give charged 5000 and paid 2000.
    val charged = money.value.filter { it.type == "charge" }.sumOf { it.amountKobo }
    val paid = money.value.filter { it.type != "charge" }.sumOf { it.amountKobo }
    // What the customer still owes on this order: its charges less its deposits.
    val owed = remember { derivedStateOf { money.value.sumOf { if (it.type == "charge") it.amountKobo else -it.amountKobo } } }

    // ok is true when the camera app reports that it saved a picture to the uri passed at launch.
    val takePortrait = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        CollectorPhotoCallback(pendingUri, scope, context, portrait, error)(ok)
    }
    // Inserting a media entry first gives the camera app a content uri to write to. If the insert
    // throws or returns null, the message is set and no camera is launched.
    val launchPortrait = {
        // The camera app writes the picture into a media entry that onCollectorPhotoTaken removes again.
        val values = ContentValues().apply { put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") }
        val uri = runCatching { context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) }.getOrNull()
        if (uri == null) error.value = "The photo could not be taken." else {
            // The uri is stored before launch, so the result callback can find the entry and then
            // remove it.
            pendingUri.value = uri
            takePortrait.launch(uri)
        }
    }
    // If the permission is refused nothing happens, and the photo button can be tapped again.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchPortrait()
    }

    // moreShots is handed in as the draft. The "more" dialog counts that list and its cancel
    // deletes the files in it.
    if (shootingMore.value) {
        CapCamera(
            capId = capId, persistOnDone = false, draft = moreShots,
            onDone = { shootingMore.value = false }, onBack = { shootingMore.value = false },
        )
        // Returning here skips the list and the dialogs. dialog.value stays "more", so the dialog
        // comes back when the camera closes.
        return
    }

    val o = order.value
    // The dashboard opens once the delete has gone through, so leaving cannot cut the delete short.
    LaunchedEffect(o?.deletedAt) { if (o?.deletedAt != null) onDashboard() }
    LazyColumn(
        modifier = Modifier.fillMaxSize().clearFocusOnTap(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The head item always exists, even with no order, so the title, the back button and the
        // not-found text show.
        item(key = "head") {
            Column {
                // The menu needs an order and write access. Each entry sets dialog to its name.
                PageTitle("Order", onBack = onDashboard, trailing = {
                    if (!readOnly && o != null) Box {
                        IconButton(onClick = { menu.value = true }) { Icon(Lucide.MoreVertical, contentDescription = "More actions") }
                        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                            listOf("label" to "Edit label and note", "count" to "Correct cap count", "delete" to "Delete order").forEach { (name, text) ->
                                DropdownMenuItem(text = { Text(text) }, onClick = { menu.value = false; dialog.value = name })
                            }
                        }
                    }
                })
                if (o == null) {
                    Text("This order is not in the shop's records.", color = Muted, modifier = Modifier.padding(top = 12.dp))
                    // This ends only the head's content. The list itself stops further down, where
                    // it checks o again.
                    return@Column
                }
                // The customer's current name is preferred over the one stored on the order. A tap
                // opens that customer.
                Text(
                    customer.value?.name ?: o.customerName, color = Indigo, style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(top = 8.dp).clickable { onCustomerClick(o.customerId) },
                )
                customer.value?.phone?.takeIf { it.isNotBlank() }?.let { Text(it, color = Muted) }
                // For example, 1 gives "1 cap" and 3 gives "3 caps". The same text is compared
                // with the label next.
                val count = if (o.capCount == 1) "1 cap" else "${o.capCount} caps"
                // A label that only repeats the count is shown once, beside the status.
                if (!o.label.equals(count, ignoreCase = true)) Text(o.label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
                if (o.note.isNotBlank()) Text(o.note, color = Muted)
                Text(formatReceived(o.createdAt), color = Muted)
                Row(
                    modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // "ready" is green, other statuses where the caps are still here are indigo,
                    // and the rest are muted.
                    StatusPill(capStatusLabel(o.status), if (o.status == "ready") OkGreen else if (capsAreHere(o.status)) Indigo else Muted)
                    Text(count, fontWeight = FontWeight.Bold)
                }
                // The collection details show only once the caps have left.
                if (!capsAreHere(o.status)) {
                    val who = if (o.collectedBy == "behalf") "Collected by ${o.collectorName} for the customer" else "Collected by the customer"
                    // Blank parts are dropped. With no collector phone the line reads "Collected
                    // by the customer · <when>".
                    Text(listOf(who, o.collectorPhone, formatWhen(o.collectedAt)).filter { it.isNotBlank() }.joinToString(" · "), color = Muted)
                    if (o.collectorPhotoPath.isNotBlank()) {
                        AsyncImage(
                            model = File(o.collectorPhotoPath), contentDescription = "Collector's photo",
                            modifier = Modifier.padding(top = 4.dp).size(72.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop,
                        )
                    }
                }
                Text("Charged ${formatNaira(charged)} · Paid ${formatNaira(paid)}", modifier = Modifier.padding(top = 8.dp))
                message.value?.let { Text(it, color = Danger) }
                if (!readOnly) {
                    if (capsAreHere(o.status)) Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // This toggles between "ready" and "in_shop". Any other status that counts
                        // as here becomes "ready".
                        OutlinedButton(onClick = { model.setStatus(if (o.status == "ready") "in_shop" else "ready") }, modifier = Modifier.weight(1f)) {
                            Text(if (o.status == "ready") "Back to processing" else "Mark ready")
                        }
                        Button(
                            onClick = { dialog.value = "handover" }, modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = Brand, contentColor = Color.White),
                        ) { LabeledIcon(Lucide.CheckCheck, "Hand over") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { dialog.value = "deposit" }, modifier = Modifier.weight(1f)) { Text("Add deposit") }
                        OutlinedButton(onClick = { dialog.value = "charge" }, modifier = Modifier.weight(1f)) { Text("Service charge") }
                    }
                    // More caps can be added only while the caps are still here.
                    if (capsAreHere(o.status)) OutlinedButton(onClick = { dialog.value = "more" }, modifier = Modifier.fillMaxWidth()) {
                        LabeledIcon(Lucide.Plus, "Add more caps")
                    }
                }
            }
        }
        // With no order, the list stops after the head.
        if (o == null) return@LazyColumn
        item(key = "caps") { Text("Caps", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp)) }
        // Each cap shows how many photos carry its id.
        items(caps.value, key = { it.id }) { cap ->
            val count = photos.value.count { it.capId == cap.id }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(cap.label)
                    Text(if (count == 1) "1 photo" else "$count photos", color = Muted)
                }
                if (!readOnly) {
                    IconButton(onClick = { onCamera(cap.id) }) { Icon(Lucide.Camera, contentDescription = "Photograph ${cap.label}") }
                    // Remove shows only when there is more than one cap, so this screen never
                    // takes an order down to zero caps.
                    if (caps.value.size > 1) IconButton(onClick = { model.removeCap(cap.id) }) {
                        Icon(Lucide.X, contentDescription = "Remove ${cap.label}", tint = Danger)
                    }
                }
            }
        }
        // The result of RecordsScreensListContent is invoked with this LazyListScope, which
        // appends the timeline items after the caps.
        RecordsScreensListContent(
            record.value, photos.value, { showAll.value = !showAll.value }, showAll, error, owed, !readOnly,
            { index -> viewing.value = photos.value.getOrNull(index) }, chosen,
        )(this)
    }

    // Every dialog below reads fields of o.
    if (o == null) return
    // Resetting to "" matches no branch, which removes the open dialog.
    val close = { dialog.value = "" }
    when (dialog.value) {
        "deposit" -> {
            // State remembered in a branch is dropped when its dialog closes, so each deposit
            // starts empty with the note "Deposit".
            val amount = remember { mutableStateOf("") }
            val note = remember { mutableStateOf("Deposit") }
            // The amount text goes to the view model unparsed. Only a blank amount disables Save.
            OrderDialog("Add a deposit", "Save", amount.value.isNotBlank(), close, { model.addPayment("deposit", amount.value, note.value); close() }) {
                NairaAmountField(amount.value, { amount.value = it }, "Amount", Modifier.fillMaxWidth())
                OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text("Note") }, singleLine = true)
            }
        }
        "charge" -> {
            val amount = remember { mutableStateOf("") }
            OrderDialog("Add a service charge", "Save", amount.value.isNotBlank(), close, { model.addCharge(amount.value); close() }) {
                NairaAmountField(amount.value, { amount.value = it }, "Amount", Modifier.fillMaxWidth())
            }
        }
        "label" -> {
            // The fields start from the order's label and note when the dialog opens.
            val label = remember { mutableStateOf(o.label) }
            val note = remember { mutableStateOf(o.note) }
            OrderDialog("Edit label and note", "Save", true, close, { model.save(label.value, note.value); close() }) {
                OutlinedTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), label = { Text("Label") }, singleLine = true)
                OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text("Note") })
            }
        }
        "count" -> {
            val count = remember { mutableStateOf(o.capCount.toString()) }
            OrderDialog("Correct cap count", "Save", count.value.isNotBlank(), close, { model.correctCapCount(count.value); close() }) {
                // Only digits are kept, at most two: typing "1a234" leaves "12".
                OutlinedTextField(
                    count.value, { s -> count.value = s.filter(Char::isDigit).take(2) }, Modifier.fillMaxWidth(),
                    label = { Text("Number of caps") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        }
        "delete" -> OrderDialog("Delete this order?", "Delete", true, close, { model.remove(); close() }) {
            // After model.remove, leaving the screen is left to the deletedAt effect above, not to
            // this dialog.
            Text("The order, its caps, photos and money are removed.")
        }
        "more" -> {
            // Cancelling drops the pictures taken for caps that were not added.
            val cancel = { moreShots.forEach { it.delete() }; moreShots.clear(); close() }
            // Cancel and a tap outside both run the cancel above, which deletes the pictures
            // taken. Confirming goes through RecordsScreensOrderAction.
            OrderDialog(
                "Add more caps", "Add caps", true, cancel,
                RecordsScreensOrderAction(moreShots, model, moreCount, moreCharge, dialog),
            ) {
                OutlinedTextField(
                    moreCount.value, { s -> moreCount.value = s.filter(Char::isDigit).take(2) }, Modifier.fillMaxWidth(),
                    label = { Text("How many caps") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                NairaAmountField(moreCharge.value, { moreCharge.value = it }, "Service charge", Modifier.fillMaxWidth())
                // Only the camera flag is set. The dialog name stays "more", so the dialog returns
                // with the new picture count.
                TextButton(onClick = { shootingMore.value = true }) {
                    LabeledIcon(Lucide.Camera, if (moreShots.isEmpty()) "Photograph the caps" else "Pictures taken: ${moreShots.size}")
                }
            }
        }
        "handover" -> {
            // These reset on each opening, but portrait does not. That is why both buttons clear
            // it.
            val behalf = remember { mutableStateOf(false) }
            val name = remember { mutableStateOf("") }
            val phone = remember { mutableStateOf("") }
            val paidNow = remember { mutableStateOf(false) }
            val self = customer.value
            // Hand over is enabled when the customer collects, or when a collector's name is
            // filled in.
            OrderDialog(
                "Hand over the caps", "Hand over", !behalf.value || name.value.isNotBlank(), { portrait.value = null; close() },
                {
                    val by = if (behalf.value) "behalf" else "customer"
                    // Without a collector, the customer's name is used, falling back to the
                    // order's stored name. Their phone falls back to "".
                    val who = if (behalf.value) name.value else self?.name ?: o.customerName
                    val number = if (behalf.value) phone.value else self?.phone ?: ""
                    // A positive owed balance goes to collect, with the paid-now flag and the
                    // amount. For example, owed 3000 calls collect(by, who, number, paidNow, 3000,
                    // portrait). Otherwise handOver records the collection alone.
                    if (owed.value > 0) model.collect(by, who, number, paidNow.value, owed.value, portrait.value)
                    else model.handOver(by, who, number, portrait.value)
                    portrait.value = null
                    close()
                },
            ) {
                // The whole row is selectable and the RadioButton has no onClick of its own, so a
                // tap anywhere on the row chooses it.
                listOf(false to "The customer collects", true to "Someone collects for them").forEach { (forThem, text) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().selectable(behalf.value == forThem, onClick = { behalf.value = forThem }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = behalf.value == forThem, onClick = null)
                        Text(text)
                    }
                }
                // Name, phone and photo are asked only for a collector acting for the customer.
                if (behalf.value) {
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Collector's name") }, singleLine = true)
                    OutlinedTextField(
                        phone.value, { phone.value = it }, Modifier.fillMaxWidth(), label = { Text("Collector's phone") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        portrait.value?.let {
                            Image(it.asImageBitmap(), contentDescription = "Collector's photo", modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                        }
                        // With camera permission already granted the camera opens at once.
                        // Otherwise the permission is asked first, and granting it opens the
                        // camera.
                        TextButton(onClick = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launchPortrait()
                            else askCamera.launch(Manifest.permission.CAMERA)
                        }) { LabeledIcon(Lucide.Camera, if (portrait.value == null) "Collector's photo" else "Take again") }
                    }
                    error.value?.let { Text(it, color = Danger) }
                }
                // The paid-now choice appears only when something is owed. The row carries the
                // toggle and the Checkbox only displays it.
                if (owed.value > 0) Row(
                    modifier = Modifier.fillMaxWidth().toggleable(paidNow.value, onValueChange = { paidNow.value = it }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = paidNow.value, onCheckedChange = null)
                    Text("Paid ${formatNaira(owed.value)} now")
                }
            }
        }
    }
    // This draws only while a money line is chosen.
    MoneyLineDialog(chosen, model::correctMoney, model::removeMoney)
    // Remove closes the viewer first, then deletes in a coroutine on this composition's scope.
    // Failures land in the error state.
    viewing.value?.let { photo ->
        AlertDialog(
            onDismissRequest = { viewing.value = null },
            text = {
                AsyncImage(
                    model = File(photo.fullPath), contentDescription = "Cap photo",
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Fit,
                )
            },
            confirmButton = { TextButton(onClick = { viewing.value = null }) { Text("Close") } },
            dismissButton = {
                if (!readOnly) TextButton(onClick = {
                    viewing.value = null
                    scope.launch { deletePhotoAndNotify(repository, photo, context, error) }
                }) { Text("Remove photo", color = Danger) }
            },
        )
    }
}

/**
 * All order dialogs share this frame. Cancel and a tap outside both call onDismiss, and only the
 * confirm button obeys enabled.
 */
@Composable
private fun OrderDialog(
    title: String, confirm: String, enabled: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The content scrolls, so tall dialogs such as "more caps" stay usable on short screens.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() } },
        confirmButton = { TextButton(onClick = onConfirm, enabled = enabled) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Adds the caps of the "more caps" dialog with their pictures, then empties and closes the dialog. */
internal fun onOrderAction(
    shots: SnapshotStateList<File>, model: OrderViewModel, count: MutableState<String>, charge: MutableState<String>, dialog: MutableState<String>,
) {
    // toList hands over a copy, so clearing shots inside the lambda leaves the list commitMoreCaps
    // received untouched.
    model.commitMoreCaps(count.value, charge.value, shots.toList()) {
        shots.clear()
        count.value = ""
        charge.value = ""
        // Resetting the dialog name closes the dialog. Unlike its cancel, this keeps the picture
        // files.
        dialog.value = ""
    }
}

/**
 * The camera app's answer for the collector's photo: a taken picture is decoded into the portrait
 * state, an unreadable one leaves a message; either way the picture's media entry is removed.
 */
internal fun onCollectorPhotoTaken(
    pendingUri: MutableState<Uri?>, scope: CoroutineScope, context: Context, portrait: MutableState<Bitmap?>, error: MutableState<String?>,
    taken: Boolean,
): Any? {
    // With no pending uri, nothing happens and null is returned. The uri is cleared at once, so a
    // repeated callback is ignored.
    val uri = pendingUri.value ?: return null
    pendingUri.value = null
    // The launched Job is what the function returns.
    return scope.launch {
        try {
            // Decoding runs on the IO dispatcher. When no picture was taken, the portrait keeps
            // its earlier value.
            if (taken) portrait.value = withContext(Dispatchers.IO) { acceptCollectorBitmap(context, uri) }
        } catch (e: Exception) {
            // Any exception while reading leaves the earlier portrait in place and shows this
            // message.
            error.value = "The photo could not be read."
        } finally {
            // The media entry is removed whether or not a picture came back. A failure to delete
            // is swallowed.
            withContext(Dispatchers.IO) { runCatching { context.contentResolver.delete(uri, null, null) } }
        }
    }
}

/**
 * A record timeline as lazy list items: a head with the balance, the message and the photos
 * (a tap hands the photo's index to [onPhoto]), then the newest records, all of them once
 * [showAll] is true. With [enabled], a money record can be picked into [chosen] for correcting.
 */
internal fun recordsListContent(
    rows: List<ShopRecord>,
    pictures: List<PhotoEntity>,
    onShowAll: () -> Unit,
    showAll: State<Boolean>,
    message: State<String?>,
    balance: State<Long>,
    enabled: Boolean,
    onPhoto: (Int) -> Unit,
    chosen: MutableState<ShopRecord?>,
    listScope: LazyListScope,
) {
    // The head holds the title, the balance, the message and the photo strip, as one item.
    listScope.item(key = "record-head") {
        Column(modifier = Modifier.padding(top = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Record", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                val kobo = balance.value
                // A positive balance shows red. Zero or less shows green.
                Text("Balance ${formatCustomerBalance(kobo)}", color = if (kobo > 0) Danger else OkGreen, fontWeight = FontWeight.Bold)
            }
            message.value?.let { Text(it, color = Danger) }
            // The strip shows only when there are photos. It scrolls sideways.
            if (pictures.isNotEmpty()) Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // onPhoto gets the picture's position in the list, not its id.
                pictures.forEachIndexed { index, photo ->
                    AsyncImage(
                        model = File(photo.thumbPath), contentDescription = "Photo ${index + 1}",
                        modifier = Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)).clickable { onPhoto(index) },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
    val all = showAll.value
    // Only the first RECORDS_SHOWN rows are taken until all is true. With 12 rows, 8 show and the
    // button reads "Show all 12".
    listScope.items(if (all) rows else rows.take(RECORDS_SHOWN), key = { it.id }) { r ->
        val pick = enabled && r.moneyId != null
        Row(
            modifier = Modifier.fillMaxWidth().then(if (pick) Modifier.clickable { chosen.value = r } else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(r.title, fontWeight = FontWeight.Bold)
                if (r.detail.isNotBlank()) Text(r.detail, color = Muted)
                Text(formatWhen(r.at), color = Muted, style = MaterialTheme.typography.bodyMedium)
            }
            // An amount shows only when the record has one. Tone "in" is green.
            r.amountKobo?.let { Text(formatNaira(it), color = if (r.tone == "in") OkGreen else Ink, fontWeight = FontWeight.Bold) }
        }
    }
    // The toggle appears only above 8 rows. With exactly 8 there is none.
    if (rows.size > RECORDS_SHOWN) listScope.item(key = "record-more") {
        TextButton(onClick = onShowAll) { Text(if (all) "Show fewer" else "Show all ${rows.size}") }
    }
}

/** The money line picked on a timeline: correct its amount or remove it. */
@Composable
internal fun MoneyLineDialog(
    chosen: MutableState<ShopRecord?>,
    correctMoney: (id: String, amount: String) -> Unit,
    removeMoney: (id: String) -> Unit,
) {
    // Nothing is drawn when no line is chosen or the chosen line has no money id.
    val line = chosen.value ?: return
    val moneyId = line.moneyId ?: return
    // Keyed by moneyId, so picking another line refills the field. The "₦" prefix is stripped from
    // formatNaira's text.
    val amount = remember(moneyId) { mutableStateOf(line.amountKobo?.let { formatNaira(it).removePrefix("₦") } ?: "") }
    // Remove is the dismiss button and acts in one tap. A tap outside only clears the choice.
    AlertDialog(
        onDismissRequest = { chosen.value = null },
        title = { Text("Correct ${line.title.lowercase()}") },
        text = { NairaAmountField(amount.value, { amount.value = it }, "Amount", Modifier.fillMaxWidth()) },
        confirmButton = { TextButton(onClick = { correctMoney(moneyId, amount.value); chosen.value = null }) { Text("Save") } },
        dismissButton = { TextButton(onClick = { removeMoney(moneyId); chosen.value = null }) { Text("Remove", color = Danger) } },
    )
}
