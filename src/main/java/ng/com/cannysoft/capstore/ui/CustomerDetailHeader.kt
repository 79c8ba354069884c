/*
 * Renders the top section of a customer's detail screen as a single lazy-list item, built only
 * from the values passed in. The caller owns every menu and dialog flag as MutableState. This code
 * only raises those flags, or lowers the menu flag, and leaves dialogs, saving and the balance
 * calculation to the caller and to CustomerDetailViewModel. A non-null row with readOnly false
 * gates each editing control: the overflow menu, the camera badge and the Money button. The
 * Receive button stays visible but is disabled in read-only mode. Text falls back to placeholders
 * when the customer is missing or a field is blank.
 */
package ng.com.cannysoft.capstore.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import java.io.File

import ng.com.cannysoft.capstore.data.CustomerEntity
import ng.com.cannysoft.capstore.data.formatCustomerBalance

// Header item of the customer detail list: title, photo, name, balance and cap actions.
@Composable
internal fun LazyItemScope.CustomerDetailHeader(
    showBack: Boolean,
    onBack: () -> Unit,
    row: CustomerEntity?,
    readOnly: Boolean,
    menu: MutableState<Boolean>,
    model: CustomerDetailViewModel,
    edit: MutableState<Boolean>,
    confirmDeactivate: MutableState<Boolean>,
    context: Context,
    photoChooser: MutableState<Boolean>,
    balanceKobo: Long,
    balanceColor: Color,
    moneyDialog: MutableState<Boolean>,
    message: State<String?>,
    onReceive: (String) -> Unit,
    onOpenOrder: (String) -> Unit,
    onChooseCollect: (String) -> Unit
) {
    // Centring the children horizontally keeps the avatar, name, note and notices aligned down the
    // middle of the header.
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // onBack is handed to PageTitle only when showBack is true; otherwise null is passed in
        // its place.
        PageTitle(
            "Customer",
            onBack = if (showBack) onBack else null,
            trailing = {
                if (!readOnly && row != null) {
                    // Wrapping the icon and the DropdownMenu in one Box makes the menu open
                    // anchored at the overflow icon.
                    Box {
                        IconButton(onClick = { menu.value = true }) {
                            Icon(Icons.Default.MoreVert, "More actions")
                        }
                        // The menu flag is shared with the caller. Dismissing the menu or picking
                        // an item sets it back to false, so the menu closes before the follow-up
                        // flag is raised.
                        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                            DropdownMenuItem(
                                text = { Text("Edit") },
                                onClick = {
                                    menu.value = false
                                    edit.value = true
                                }
                            )
                            // Deactivating and reactivating both go through the same
                            // confirmDeactivate flag. The label depends on row.active, so an
                            // active customer shows "Deactivate" and an inactive one shows
                            // "Reactivate".
                            DropdownMenuItem(
                                text = { Text(if (row.active) "Deactivate" else "Reactivate") },
                                onClick = {
                                    menu.value = false
                                    confirmDeactivate.value = true
                                }
                            )
                        }
                    }
                }
            }
        )
        // The outer 96 dp Box lets the camera badge sit over the bottom-right edge of the circular
        // avatar.
        Box(modifier = Modifier.padding(top = 8.dp).size(96.dp)) {
            Box(
                modifier = Modifier.fillMaxSize().clip(CircleShape).background(Brand),
                contentAlignment = Alignment.Center
            ) {
                // Only show the stored photo when the file still exists on disk.
                val photoPath = row?.photoPath?.takeIf { it.isNotBlank() && File(it).exists() }
                // A null, blank or missing-file path falls back to initials. When there is no row,
                // customerInitials receives an empty string.
                if (photoPath == null) {
                    Text(
                        customerInitials(row?.name ?: ""),
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium
                    )
                } else {
                    // Both cache keys join the path with row.updatedAt. If a photo is replaced at
                    // the same path, the key changes from path-100 to path-200 when updatedAt goes
                    // from 100 to 200, so Coil loads the new image instead of reusing the old
                    // cached one.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(File(photoPath))
                            .memoryCacheKey("$photoPath-${row?.updatedAt ?: 0L}")
                            .diskCacheKey("$photoPath-${row?.updatedAt ?: 0L}")
                            .build(),
                        contentDescription = "Customer photo",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
            // The camera badge appears only when editing is allowed and a row exists. Tapping it
            // only sets photoChooser, and the caller shows the chooser.
            if (!readOnly && row != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(BrandGold)
                        .clickable { photoChooser.value = true },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Lucide.Camera, "Add a photo", Modifier.size(16.dp), tint = Color.White)
                }
            }
        }
        // The name falls back to "Customer" when the row is missing or its name is blank.
        Text(
            row?.name?.takeIf { it.isNotBlank() } ?: "Customer",
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
        // isNullOrBlank covers both a missing row and an empty note, so the note line is left out
        // in either case.
        if (!row?.note.isNullOrBlank()) {
            Text(
                row?.note ?: "",
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                color = Muted,
                textAlign = TextAlign.Center
            )
        }
        // The inactive notice needs a loaded row whose active flag is false, so a null row shows
        // nothing here.
        if (row != null && !row.active) {
            Text(
                "Inactive. Cap records stay saved until you reactivate this customer.",
                modifier = Modifier.padding(top = 4.dp),
                color = GoldDeep,
                textAlign = TextAlign.Center
            )
        }
        // Each child of this strip takes weight(1f). With the Money button the strip splits into
        // three equal columns; without it, phone and balance share the width in halves.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                row?.phone?.takeIf { it.isNotBlank() } ?: "No phone",
                modifier = Modifier.weight(1f),
                color = Ink,
                textAlign = TextAlign.Center
            )
            // The thin 36 dp divider is drawn in Muted at 45% alpha. The same divider is repeated
            // before the Money button.
            Box(
                Modifier
                    .padding(vertical = 4.dp)
                    .width(1.dp)
                    .height(36.dp)
                    .background(Muted.copy(alpha = 0.45f))
            )
            // Neither balanceKobo nor balanceColor is taken from row; both come from the caller,
            // and formatCustomerBalance only turns the amount into text.
            Text(
                formatCustomerBalance(balanceKobo),
                modifier = Modifier.weight(1f),
                color = balanceColor,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // The second divider and the Money button follow the same edit gate as the menu and
            // the camera badge.
            if (!readOnly && row != null) {
                Box(
                    Modifier
                        .padding(vertical = 4.dp)
                        .width(1.dp)
                        .height(36.dp)
                        .background(Muted.copy(alpha = 0.45f))
                )
                // The Money button only raises moneyDialog, and the caller is responsible for
                // showing the dialog.
                Button(
                    onClick = { moneyDialog.value = true },
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = BrandGold, contentColor = Color.White),
                    contentPadding = PaddingValues(8.dp, 8.dp)
                ) {
                    Text("Money")
                }
            }
        }
        // message is read through State, so the header recomposes when it changes. Null hides the
        // line, and any string is shown in the Danger color.
        message.value?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 8.dp),
                color = Danger,
                textAlign = TextAlign.Center
            )
        }
        // The action row appears only for a loaded row, because Receive needs row.id.
        if (row != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The Receive button passes the customer id to onReceive. In read-only mode it
                // stays on screen but is disabled.
                Button(
                    onClick = { onReceive(row.id) },
                    modifier = Modifier.weight(1f),
                    enabled = !readOnly,
                    colors = ButtonDefaults.buttonColors(containerColor = Brand, contentColor = Color.White)
                ) {
                    Text("Receive caps")
                }
                // The Collect button has no enabled check, so it works even in read-only mode. It
                // hands both navigation callbacks to model.collectCaps instead of calling either
                // one here.
                Button(
                    onClick = { model.collectCaps(onOpenOrder, onChooseCollect) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = BrandGold, contentColor = Color.White)
                ) {
                    Text("Collect caps")
                }
            }
        }
    }
}
