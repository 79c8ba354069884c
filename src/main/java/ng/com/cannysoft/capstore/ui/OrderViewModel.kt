/*
 * Holds the state of one order's screen and turns user actions into repository writes. Setting an
 * id through watch drives every observed stream: order, caps, photos and ledger switch to the new
 * id, and the record and customer streams follow the emitted order itself. Each action runs in the
 * view model's scope on the id being watched at that moment. On success it shows a short flash
 * through the application, and if a ShopClosedException is thrown it puts that exception's message
 * into message instead. Actions called before watch run against the empty starting id.
 */
package ng.com.cannysoft.capstore.ui

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import ng.com.cannysoft.capstore.CapStoreApp
import ng.com.cannysoft.capstore.data.CapEntity
import ng.com.cannysoft.capstore.data.CustomerEntity
import ng.com.cannysoft.capstore.data.LedgerEntryEntity
import ng.com.cannysoft.capstore.data.OrderEntity
import ng.com.cannysoft.capstore.data.PhotoEntity
import ng.com.cannysoft.capstore.data.ShopClosedException
import ng.com.cannysoft.capstore.data.ShopRecord
import ng.com.cannysoft.capstore.data.parseNairaToKobo

class OrderViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = (app as CapStoreApp).container.repository
    /**
     * Holds the text of the last ShopClosedException caught by any action; nothing in this class
     * sets it back to null.
     */
    val message = MutableStateFlow<String?>(null)

    /**
     * Starts blank so each stream below emits null or an empty list until watch supplies an id;
     * flatMapLatest drops the previous id's stream whenever the id changes.
     */
    private val orderId = MutableStateFlow("")
    val order: Flow<OrderEntity?> = orderId.flatMapLatest { id -> if (id.isBlank()) flowOf(null) else repository.observeOrder(id) }
    val caps: Flow<List<CapEntity>>    = orderId.flatMapLatest { id -> if (id.isBlank()) flowOf(emptyList()) else repository.observeCaps(id) }
    val photos: Flow<List<PhotoEntity>>  = orderId.flatMapLatest { id -> if (id.isBlank()) flowOf(emptyList()) else repository.observePhotos(id) }
    val money: Flow<List<LedgerEntryEntity>>   = orderId.flatMapLatest { id -> if (id.isBlank()) flowOf(emptyList()) else repository.observeOrderLedger(id) }
    /**
     * Keys off the emitted order rather than the id because it also needs the order's customerId;
     * a missing order yields an empty list.
     */
    val record: Flow<List<ShopRecord>>  = order.flatMapLatest { o -> if (o == null) flowOf(emptyList()) else repository.observeOrderRecord(o.id, o.customerId) }
    /**
     * A null order and a blank customerId both give null, so an order with no customer shows no
     * customer.
     */
    val customer: Flow<CustomerEntity?> = order.flatMapLatest { o ->
        val cid = o?.customerId; if (cid.isNullOrBlank()) flowOf(null) else repository.observeCustomer(cid)
    }

    fun watch(id: String) { orderId.value = id }

    /**
     * Any status other than "ready" flashes "Processing.", so the flash text tells apart only that
     * one value.
     */
    fun setStatus(status: String) = fire {
        repository.setOrderStatus(orderId.value, status)
        getApplication<CapStoreApp>().flash(
            if (status == "ready") "Marked ready." else "Processing."
        )
    }

    /** Hands over the order as-is. */
    fun handOver(collectedBy: String, name: String, phone: String, collectorPhoto: Bitmap? = null) = fire {
        repository.handOver(orderId.value, collectedBy, name, phone, collectorPhoto)
        getApplication<CapStoreApp>().flash("Caps collected.")
    }

    /**
     * Takes what the customer hands over as a deposit, then hands the order over.
     * With nothing handed over it behaves like a plain handOver.
     */
    fun collect(collectedBy: String, name: String, phone: String, paid: Boolean, owedKobo: Long, collectorPhoto: Bitmap? = null) = fire {
        // A deposit is written only when paid is true and owedKobo is above zero; otherwise this
        // goes straight to the hand-over.
        if (paid && owedKobo > 0) {
            // If the order cannot be loaded, the whole block returns before handOver, so nothing
            // is handed over and no flash appears.
            val o = repository.getOrder(orderId.value) ?: return@fire
            repository.addMoney(
                o.customerId, orderId.value, "deposit",
                owedKobo, "Paid on collection",
            )
        }
        repository.handOver(orderId.value, collectedBy, name, phone, collectorPhoto)
        getApplication<CapStoreApp>().flash(
            if (paid && owedKobo > 0) "Caps collected. Deposit saved." else "Caps collected."
        )
    }

    /** Records an entry of [type], a deposit from the screen, without otherwise changing the order. */
    fun addPayment(type: String, amount: String, note: String) = fire {
        // An amount that does not parse ends the block silently, with no message and no flash.
        val kobo = parseNairaToKobo(amount) ?: return@fire
        val o = repository.getOrder(orderId.value) ?: return@fire
        repository.addMoney(o.customerId, orderId.value, type, kobo, note)
        getApplication<CapStoreApp>().flash("Deposit saved.")
    }

    fun save(label: String, note: String) = fire {
        repository.updateOrder(orderId.value, label, note)
    }

    fun remove() = fire { repository.deleteOrder(orderId.value) }

    /**
     * Adds more caps to the existing order and saves the already-taken photos
     * against them, then calls onFinished.
     */
    fun commitMoreCaps(countText: String, charge: String, photos: List<File>,
                        onFinished: () -> Unit) {
        // Launches directly instead of through fire so that onFinished runs only after addMoreCaps
        // and the photo saves have returned.
        viewModelScope.launch {
            try {
                // Count text that is not an integer falls back to 1 and an unparseable charge to 0
                // kobo, so this call always receives numbers.
                val added = repository.addMoreCaps(
                    orderId.value,
                    countText.toIntOrNull() ?: 1,
                    parseNairaToKobo(charge) ?: 0,
                )
                // A blank result means nothing was added; no photo is saved and onFinished is not
                // called.
                if (added.isBlank()) return@launch
                // Photos are saved in list order against the id returned by addMoreCaps.
                for (file in photos) repository.saveCapturedPhoto(added, file)
                getApplication<CapStoreApp>().flash("Caps added.")
                onFinished()
            } catch (e: ShopClosedException) {
                // Handled the same way as in fire, and onFinished is skipped.
                message.value = e.message
            }
        }
    }

    fun removeCap(id: String) = fire { repository.deleteCap(id) }
    fun removePhoto(id: String) = fire {
        repository.deletePhoto(id)
        getApplication<CapStoreApp>().flash("Photo removed.")
    }

    /** A one-off service charge on the order. */
    fun addCharge(amount: String) = fire {
        // Unlike the deposit paths, a charge shows no flash after it is saved.
        val kobo = parseNairaToKobo(amount) ?: return@fire
        val o = repository.getOrder(orderId.value) ?: return@fire
        repository.addMoney(o.customerId, orderId.value, "charge", kobo, "Service charge")
    }

    /** Fixes a wrong figure on the ledger. */
    fun correctMoney(id: String, amount: String) = fire {
        // Works on a ledger entry id rather than on the watched order.
        val kobo = parseNairaToKobo(amount) ?: return@fire
        repository.correctMoney(id, kobo)
        getApplication<CapStoreApp>().flash("Figure corrected.")
    }

    fun removeMoney(id: String) = fire {
        repository.removeMoney(id)
        getApplication<CapStoreApp>().flash("Figure removed.")
    }

    /** Corrects the order's cap count. */
    fun correctCapCount(countText: String) = fire {
        // A non-integer count returns without any message; the number is not range-checked here.
        val n = countText.toIntOrNull() ?: return@fire
        repository.correctCapCount(orderId.value, n)
        getApplication<CapStoreApp>().flash("Cap count corrected.")
    }

    /**
     * Only ShopClosedException is caught, so other exceptions reach the scope. Each call launches
     * on its own, so the repository calls of two quick actions may interleave.
     */
    private fun fire(block: suspend () -> Unit) {
        viewModelScope.launch { try { block() } catch (e: ShopClosedException) { message.value = e.message } }
    }
}
