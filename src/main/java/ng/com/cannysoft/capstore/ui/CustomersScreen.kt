/*
 * The customers tab: CustomersViewModel's paged customers under CustomersListHeader, with a button
 * that adds a customer. From 840dp (isLandscape) the list and the selected customer's detail stand
 * side by side; narrower, a tap opens the customer's own screen.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import ng.com.cannysoft.capstore.data.CustomerEntity
import ng.com.cannysoft.capstore.data.formatCustomerBalance

/**
 * Reads the list state from CustomersViewModel and keeps two pieces of local state: the selected
 * customer id and whether the add dialog is open. In landscape the Row holds two boxes of weight
 * 1f each, so the list and the detail pane split the width equally. In portrait only the list is
 * drawn, filling the screen. The add dialog is composed after the Row, so it sits over whichever
 * layout is showing.
 */
@Composable
internal fun CustomersScreen(
    isLandscape: Boolean,
    onCustomerClick: (String) -> Unit,
    onOrderClick: (String) -> Unit,
    onReceive: (String) -> Unit,
    onCollect: (String) -> Unit,
) {
    // viewModel() hands back the same CustomersViewModel for this owner across recompositions and
    // configuration changes, so paging and search state are kept.
    val model: CustomersViewModel = viewModel()
    // itemCount grows as pages load, and a row's item may be null until its page arrives.
    val customers = model.customers.collectAsLazyPagingItems()
    val showInactive = model.showInactive.collectAsState()
    // The count reads 0 until the flow's first value arrives.
    val customerCount = model.customerCount.collectAsState(0)
    val query = model.query.collectAsState()
    val message = model.message.collectAsState()
    // rememberSaveable keeps the selected id across rotation, so turning the phone to landscape
    // opens the detail pane on the same customer.
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    // A plain remember is lost when the activity is recreated, so an open add dialog closes on
    // rotation.
    val adding = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxSize()) {
        Box(if (isLandscape) Modifier.weight(1f).fillMaxHeight() else Modifier.fillMaxSize()) {
            // The 88dp bottom padding is room for the button: a 56dp FloatingActionButton plus its
            // 16dp padding is 72dp, so the last row can scroll clear of it.
            LazyColumn(
                modifier = Modifier.fillMaxSize().clearFocusOnTap(),
                contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 88.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The header is the first list item, so it scrolls away with the rows.
                item { CustomersListHeader(model, showInactive, customerCount, query, message) }
                // Keys come from customer ids, so a row keeps its place and state when pages
                // reload or customers move.
                items(customers.itemCount, key = customers.itemKey { it.id }) { index ->
                    CustomerItems(index, customers, isLandscape, selected, onCustomerClick)
                }
            }
            // The button floats over the bottom end of the list box, in both layouts.
            FloatingActionButton(
                onClick = { adding.value = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = Brand,
                contentColor = Color.White,
            ) { Icon(Lucide.UserPlus, "Add customer") }
        }
        if (isLandscape) {
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                // Keyed by id, so the dialogs and menus of one customer don't carry over to the next.
                val id = selected.value
                // With nothing selected, the pane shows a prompt instead of a record.
                if (id == null) Text("Choose a customer to see their record.", color = Muted)
                else key(id) {
                    // The back callback clears the selection, which brings the prompt back.
                    // showBack = false leaves it to this pane.
                    CustomerDetailScreen(id, { selected.value = null }, onOrderClick, onReceive, onCollect, showBack = false)
                }
            }
        }
    }
    if (adding.value) {
        // These are remembered inside the if. When the dialog closes they leave the composition,
        // so each opening starts with empty fields.
        val name = remember { mutableStateOf("") }
        val phone = remember { mutableStateOf("") }
        val note = remember { mutableStateOf("") }
        // Add stays disabled while the name is blank. A name of only spaces counts as blank.
        AlertDialog(
            onDismissRequest = { adding.value = false },
            title = { Text("Add customer") },
            text = { CustomerFields(name, phone, note) },
            confirmButton = {
                TextButton(
                    onClick = { model.add(name.value, phone.value, note.value); adding.value = false },
                    enabled = name.value.isNotBlank(),
                ) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { adding.value = false }) { Text("Cancel") } },
        )
    }
}

/** One customer in the list: initials, name with phone, and the balance. */
@Composable
internal fun CustomerRow(customer: CustomerEntity, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the highlight and the ripple keep the
    // 14dp corners. Padding comes after clickable, so the whole padded area takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is a 40dp brand circle holding the initials.
        Box(Modifier.size(40.dp).clip(CircleShape).background(Brand), contentAlignment = Alignment.Center) {
            Text(customerInitials(customer.name), color = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the name column all width left over, which pushes the balance to the
        // row's end. Long names and phones are cut to one line.
        Column(Modifier.weight(1f)) {
            Text(customer.name, style = MaterialTheme.typography.titleMedium, maxLines = 1)
            // A blank phone adds no second line.
            if (customer.phone.isNotBlank()) Text(customer.phone, color = Muted, maxLines = 1)
        }
        Text(formatCustomerBalance(customer.balanceKobo), color = balanceColor(customer.balanceKobo))
    }
}

/** Name, phone and note fields of the add and edit dialogs. */
@Composable
internal fun CustomerFields(name: MutableState<String>, phone: MutableState<String>, note: MutableState<String>) {
    // The caller owns the three states, and each field writes straight into its own. Requiring a
    // name is left to the caller's confirm button.
    Column {
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Name *") }, singleLine = true)
        OutlinedTextField(
            phone.value, { phone.value = it }, Modifier.fillMaxWidth(), label = { Text("Phone") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true,
        )
        OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text("Nickname or note") }, singleLine = true)
    }
}
