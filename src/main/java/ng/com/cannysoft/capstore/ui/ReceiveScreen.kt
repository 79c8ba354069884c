/*
 * Receive caps: the form of ReceiveScreenItem in a lazy list, or the camera while the shooting
 * flag is up. Given a customer id, the name and phone start from that customer. Finishing files
 * the order through ReceiveViewModel.finalize and hands the new order id to onOrder.
 */
package ng.com.cannysoft.capstore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ng.com.cannysoft.capstore.data.CustomerEntity

@Composable
internal fun ReceiveScreen(initialCustomerId: String = "", onBack: () -> Unit, onOrder: (String) -> Unit) {
    val model: ReceiveViewModel = viewModel()
    val name = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val count = rememberSaveable { mutableStateOf("") }
    val deposit = rememberSaveable { mutableStateOf("") }
    val charge = rememberSaveable { mutableStateOf("") }
    val shooting = rememberSaveable { mutableStateOf(false) }
    val suggestions = model.suggestions.collectAsState()
    val message = model.message.collectAsState()

    // The customer is looked up once per id; an unknown id leaves the form empty.
    LaunchedEffect(initialCustomerId) {
        if (initialCustomerId.isNotBlank()) model.lookup(initialCustomerId)?.let {
            name.value = it.name
            phone.value = it.phone
        }
    }

    // Each picture goes straight into the draft's shots; closing the camera shows the form again.
    if (shooting.value) {
        CapCamera(
            capId = "", persistOnDone = false, draft = model.shots,
            onDone = { shooting.value = false }, onBack = { shooting.value = false },
        )
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().clearFocusOnTap(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = RecordsScreensReceiveListContent(
            model, onBack, onOrder, name, suggestions, phone, count, deposit, charge, message, shooting,
        ),
    )
}

/** The receive form as one item of the list, through [ReceiveScreenItem]. */
internal fun receiveListContent(
    model: ReceiveViewModel,
    onBack: () -> Unit,
    onFinalized: (String) -> Unit,
    name: MutableState<String>,
    suggestions: State<List<CustomerEntity>>,
    phone: MutableState<String>,
    count: MutableState<String>,
    deposit: MutableState<String>,
    charge: MutableState<String>,
    message: State<String?>,
    shooting: MutableState<Boolean>,
    listScope: LazyListScope,
) {
    val form = ReceiveScreenItem(model, onBack, onFinalized, name, suggestions, phone, count, deposit, charge, message, shooting)
    listScope.item(key = "receive") { with(form) { invoke() } }
}
