/*
 * Collects a draft order, made of captured hat photo files and typed form fields, and files it as
 * one order through the repository. The screen adds files to shots while capturing and calls
 * suggest as the name is typed. finalize files the order, saves each photo under the returned cap
 * id, then takes those out of shots. discard and onCleared delete only the files still in shots,
 * which are the ones never handed to saveCapturedPhoto.
 */
package ng.com.cannysoft.capstore.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.data.CustomerEntity
import ng.com.cannysoft.capstore.data.ShopClosedException
import ng.com.cannysoft.capstore.data.parseNairaToKobo
import ng.com.cannysoft.capstore.data.receiveCaps

/**
 * Holds the state of the "bringing caps in" flow: the hat photos captured so far and the
 * customer-name lookup. The photos are only written to storage once the order is actually
 * filed through `LedgerRepository.receiveCaps`.
 */
class ReceiveViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = (app as CapStoreApp).container.repository

    /** Last blocker (e.g. shop closed, missing name). */
    val message = MutableStateFlow<String?>(null)

    /** Customer-name autocomplete matches. */
    val suggestions = MutableStateFlow<List<CustomerEntity>>(emptyList())

    /** Updates [suggestions] with the customers matching [name]; a blank name clears them. */
    fun suggest(name: String) {
        viewModelScope.launch { suggestions.value = if (name.isBlank()) emptyList() else repository.searchCustomers(name) }
    }

    suspend fun lookup(id: String): CustomerEntity? = repository.getCustomer(id)

    /** Files a new order from the entered details, saves [shots] under it, then clears the draft. */
    fun finalize(
        name: String, phone: String, countText: String, deposit: String, charge: String,
        onDone: (orderId: String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // shots can change while receiveCaps suspends, so the copy fixes which photos get
                // saved.
                val shotsToSave = shots.toList() // snapshot
                // An empty or non-numeric count such as "two" files 1 cap, and an unparsable
                // amount becomes 0 kobo.
                val caps = countText.toIntOrNull() ?: 1
                val result = repository.receiveCaps(name, phone, caps, "", "", parseNairaToKobo(deposit) ?: 0L, parseNairaToKobo(charge) ?: 0L)
                // A blank capId means no order was filed. Returning here keeps shots intact so the
                // user can correct the name and retry.
                if (result.capId.isBlank()) {
                    message.value = "Enter the customer's name."
                    return@launch
                }
                // Persist the captured hat photos now that they are attached to the confirmed order,
                // then take them out of the draft; a photo captured meanwhile stays there.
                for (shot in shotsToSave) repository.saveCapturedPhoto(result.capId, shot)
                shots.removeAll(shotsToSave)
                getApplication<CapStoreApp>().flash("Caps received.")
                onDone(result.orderId)
            } catch (error: ShopClosedException) {
                message.value = error.message
            }
        }
    }

    /** The draft photos captured this session but not yet persisted to an order. */
    val shots = mutableStateListOf<File>()

    /** Deletes the pending draft photos and clears the list (cancel). */
    fun discard() {
        // Files are deleted before clearing, since the list is the only reference to their paths.
        shots.forEach { it.delete() }
        shots.clear()
    }

    override fun onCleared() {
        shots.forEach { it.delete() } // an abandoned draft leaves no orphan photos
        super.onCleared()
    }
}
