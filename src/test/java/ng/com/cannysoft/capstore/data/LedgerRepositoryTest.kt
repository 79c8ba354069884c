/*
 * Tests LedgerRepository joined as the app joins it: a database from AppDatabase.open with a fixed
 * passphrase, and a write gate read from the mutable gateOpen field, so a test can close the gate
 * partway through. A new database and repository are made before each test and closed after it.
 * version5FileUpgrades replaces the file and calls open again itself. The helpers read the first
 * summary, an order by id and the whole outbox, and they write a 2000x1000 JPEG to stand as a
 * captured photo. The tests follow the shop's flows: drop-off, hand-over, money, cap counts,
 * deletion, customers, photos, backups, merging pulled changes, dashboard figures, the closed
 * gate, the outbox and the schema upgrade.
 */
package ng.com.cannysoft.capstore.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import ng.com.cannysoft.capstore.AppTestRunner
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The repository as AppContainer joins it: AppDatabase.open, LedgerRepository(db, context) { gate }. */
@RunWith(AppTestRunner::class)
@Config(application = android.app.Application::class)
class LedgerRepositoryTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same key is used every time, so reopening the file in version5FileUpgrades uses the key
     * it was made with.
     */
    private val passphrase = ByteArray(32) { it.toByte() }
    /**
     * The gate lambda reads this field on each write, so setting it to false closes the gate for a
     * repository that is already built.
     */
    private var gateOpen = true
    private lateinit var db: AppDatabase
    private lateinit var repo: LedgerRepository

    @Before fun open() {
        db = AppDatabase.open(context, passphrase)
        repo = LedgerRepository(db, context) { gateOpen }
    }

    @After fun close() = db.close()

    /**
     * runBlocking makes each test body return Unit, as JUnit test methods need.
     */
    private fun test(block: suspend () -> Unit) = runBlocking { block() }
    /**
     * The !! asserts that the summary row exists. The test takes only the flow's first emission.
     */
    private suspend fun summary() = repo.observeSummary().first()!!
    private suspend fun order(id: String) = repo.getOrder(id)!!
    /**
     * The limit is far above what any test writes, so the batch is the whole outbox.
     */
    private suspend fun outbox() = repo.outboxBatch(10_000)
    /**
     * nanoTime keeps the file names apart. The 2000x1000 size lets photosFromFile check the 1600
     * full size and the 320 thumbnail along the longer side.
     */
    private fun shot() = File(context.cacheDir, "shot${System.nanoTime()}.jpg").apply {
        outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
    /**
     * inJustDecodeBounds fills in only the width and height without decoding pixels. The helper
     * returns the longer side.
     */
    private fun bounds(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(path, it) }.let { maxOf(it.outWidth, it.outHeight) }

    @Test fun receiveDropOff() = test {
        // positional as ReceiveViewModel calls it: deposit, then charge
        val first = repo.receiveCaps(" Ada ", "0803", 3, "", "", 1_000, 5_000)
        val o = order(first.orderId)
        assertEquals(listOf("Ada", "3 caps", 3, "in_shop"), listOf(o.customerName, o.label, o.capCount, o.status))
        assertEquals(first.capId, repo.observeCaps(o.id).first().single().id)
        assertEquals(mapOf("charge" to 5_000L, "deposit" to 1_000L),
            repo.observeOrderLedger(o.id).first().associate { it.type to it.amountKobo })
        // a returning customer (name matched trimmed, any case) gets a new order, not a new row
        val again = repo.receiveCaps("ada", "", 1, "", "", 0, 0)
        assertEquals(o.customerId, order(again.orderId).customerId)
        assertEquals("1 cap", order(again.orderId).label)
        // The returning drop-off gives a blank phone, and the stored phone 0803 is kept.
        assertEquals("0803", repo.getCustomer(o.customerId)!!.phone)
        // The two drop-offs give one customer and two pending orders, as both orders are still in
        // the shop.
        with(summary()) { assertEquals(1, customerCount); assertEquals(2, pendingOrders) }
        // a blank name writes nothing
        val before = outbox().size
        // A blank name returns an empty DropOff, and it adds no outbox rows and no order.
        assertEquals(DropOff("", ""), repo.receiveCaps("  ", "0803", 2, "", "", 0, 0))
        assertEquals(before, outbox().size)
        assertEquals(2, summary().pendingOrders)
    }

    /**
     * The summary follows the status. An order set to ready still counts as pending, and completed
     * moves it to completedOrders. After it is set back to ready, the hand-over takes it from
     * pending 1 to completed 1. The collector's name and phone are stored trimmed.
     */
    @Test fun statusAndHandOver() = test {
        val id = repo.receiveCaps("Ada", "", 2, "", "", 0, 0).orderId
        repo.setOrderStatus(id, "ready")
        assertEquals(1, summary().pendingOrders)
        repo.setOrderStatus(id, "completed")
        with(summary()) { assertEquals(0, pendingOrders); assertEquals(1, completedOrders) }
        repo.setOrderStatus(id, "ready")
        repo.handOver(id, "behalf", " Bola ", " 0805 ")
        with(order(id)) {
            assertEquals(listOf("collected", "Bola", "0805", "behalf"), listOf(status, collectorName, collectorPhone, collectedBy))
            assertTrue(collectedAt > 0)
        }
        // A second hand-over of a collected order leaves the first collector and the counts as
        // they were.
        repo.handOver(id, "self", "", "") // caps already gone: nothing changes
        assertEquals("behalf", order(id).collectedBy)
        with(summary()) { assertEquals(0, pendingOrders); assertEquals(1, completedOrders) }
    }

    /**
     * A charge raises the balance and a deposit lowers it, whether or not an order is given. Here
     * 5 000 + 2 000 = 7 000. Correcting the first charge to 3 000 gives 5 000, removing it gives 2
     * 000, and a 3 000 deposit then gives -1 000. The outstanding total follows the balance each
     * time.
     */
    @Test fun moneyBalancesAndOutstanding() = test {
        val id = repo.receiveCaps("Ada", "", 1, "", "", 0, 0).orderId
        val customer = order(id).customerId
        repo.addMoney(customer, id, "charge", 5_000, "Service charge")
        repo.addMoney(customer, null, "charge", 2_000, "Old debt")
        suspend fun balance() = repo.getCustomer(customer)!!.balanceKobo
        assertEquals(7_000, balance())
        assertEquals(7_000, summary().outstandingKobo)
        val line = repo.observeOrderLedger(id).first().single()
        repo.correctMoney(line.id, 3_000)
        // A correction to zero leaves the line and the balance unchanged.
        repo.correctMoney(line.id, 0) // ignored
        assertEquals(5_000, balance())
        assertEquals(5_000, summary().outstandingKobo)
        repo.removeMoney(line.id)
        // Removing a line that is already gone must not subtract it again.
        repo.removeMoney(line.id) // already removed
        assertEquals(2_000, balance())
        assertEquals(2_000, summary().outstandingKobo)
        assertTrue(repo.observeOrderLedger(id).first().isEmpty())
        repo.addMoney(customer, null, "deposit", 3_000, "Deposit")
        assertEquals(-1_000, balance())
        // Each money change also adds a history entry to the order record, with its own title.
        val titles = repo.observeOrderRecord(id, customer).first().map { it.title }
        assertTrue(titles.containsAll(listOf("Figure added", "Figure corrected", "Figure removed")))
    }

    /**
     * The order's count and default label follow the added caps. For example, 2 + 3 gives "5
     * caps", the new cap row is labelled "3 more caps", and its 1 500 charge goes onto the
     * customer's balance.
     */
    @Test fun moreCapsAndCapCount() = test {
        val id = repo.receiveCaps("Ada", "", 2, "", "", 0, 0).orderId
        val capId = repo.addMoreCaps(id, 3, 1_500)
        with(order(id)) { assertEquals(5, capCount); assertEquals("5 caps", label) }
        assertEquals("3 more caps", repo.observeCaps(id).first().single { it.id == capId }.label)
        assertEquals(1_500, repo.getCustomer(order(id).customerId)!!.balanceKobo)
        // A request for 100 caps adds only 40, so 5 + 40 = 45.
        repo.addMoreCaps(id, 100, 0) // clamped to 40
        assertEquals(45, order(id).capCount)
        // A count below 1 becomes 1, and the label becomes the singular "1 cap".
        repo.correctCapCount(id, 0) // clamped to 1
        with(order(id)) { assertEquals(1, capCount); assertEquals("1 cap", label) }
        // For an unknown order id, the call returns an empty id and adds nothing.
        assertEquals("", repo.addMoreCaps("missing", 1, 0))
        // a label of the shop's own words does not follow the count
        val blue = repo.receiveCaps("Bola", "", 2, "Blue set", "", 0, 0).orderId
        repo.correctCapCount(blue, 4)
        with(order(blue)) { assertEquals(4, capCount); assertEquals("Blue set", label) }
    }

    /**
     * Deleting the order twice must undo its effects only once. The order, cap and photo get
     * deletedAt, the photo files are removed, the upload queue empties and the ledger rows are
     * deleted. The balance goes from 4 000 to 0, not to -4 000.
     */
    @Test fun deleteOrderCascadesAndCountsOnce() = test {
        val drop = repo.receiveCaps("Ada", "", 2, "", "", 0, 4_000)
        repo.saveCapturedPhoto(drop.capId, shot())
        val photo = repo.observePhotos(drop.orderId).first().single()
        repo.deleteOrder(drop.orderId)
        repo.deleteOrder(drop.orderId)
        assertNotNull(order(drop.orderId).deletedAt)
        assertNotNull(db.caps().get(drop.capId)!!.deletedAt)
        assertNotNull(repo.photo(photo.id)!!.deletedAt)
        assertFalse(File(photo.fullPath).exists() || File(photo.thumbPath).exists())
        assertTrue(repo.uploadBatch(10).isEmpty())
        assertTrue(db.ledger().allForOrder(drop.orderId).all { it.deletedAt != null })
        assertEquals(0, repo.getCustomer(order(drop.orderId).customerId)!!.balanceKobo)
        with(summary()) { assertEquals(0, pendingOrders); assertEquals(0, completedOrders); assertEquals(0L, outstandingKobo) }
        assertTrue(repo.observeCustomerOrders(order(drop.orderId).customerId).first().isEmpty())
        // The cap count in the shop leaves out the deleted order's 2 caps.
        assertEquals(0, repo.observeCapsInShop().first())
    }

    @Test fun customerUpdateAndDeactivate() = test {
        // The name, phone and note are stored trimmed, so the receiveCaps("Bola", ...) call below
        // finds this customer by name.
        val id = repo.addCustomer(" Bola ", " 0805 ", " note ")
        val orderId = repo.receiveCaps("Bola", "", 1, "", "", 0, 0).orderId
        assertEquals(id, order(orderId).customerId)
        // The rename also reaches the customer's existing order, whose stored customerName
        // changes.
        repo.updateCustomer(id, " Bola A ", "0806", "")
        assertEquals("Bola A", order(orderId).customerName)
        assertEquals(1, summary().customerCount)
        repo.setCustomerActive(id, false)
        repo.setCustomerActive(id, false)
        assertEquals(0, summary().customerCount)
        // With a blank query and the second argument true, the inactive customer is not counted.
        // With "bola" and false, it is.
        assertEquals(0, repo.observeCustomerCount("", true).first())
        assertEquals(1, repo.observeCustomerCount("bola", false).first())
        // A drop-off under the customer's name, in any case, makes the customer active again.
        repo.receiveCaps("bola a", "", 1, "", "", 0, 0) // a returning customer is active again
        assertTrue(repo.getCustomer(id)!!.active)
    }

    /**
     * Saving a captured file takes it away from its source path. Each photo gets the next
     * sortOrder, a 1600 full image and a 320 thumbnail along the longer side, and the lowercase
     * hex SHA-256 of the full file. Each photo also gets an upload job. Deleting a photo removes
     * its file and its pending upload.
     */
    @Test fun photosFromFile() = test {
        val drop = repo.receiveCaps("Ada", "", 1, "", "", 0, 0)
        val source = shot()
        repo.saveCapturedPhoto(drop.capId, source)
        repo.saveCapturedPhoto(drop.capId, shot())
        assertFalse(source.exists())
        val photos = repo.observePhotos(drop.orderId).first()
        assertEquals(listOf(0, 1), photos.map { it.sortOrder })
        with(photos[0]) {
            assertEquals(1600, bounds(fullPath))
            assertEquals(320, bounds(thumbPath))
            val digest = MessageDigest.getInstance("SHA-256").digest(File(fullPath).readBytes())
            assertEquals(digest.joinToString("") { "%02x".format(it) }, sha256)
        }
        assertEquals(photos.map { it.id }.toSet(), repo.uploadBatch(10).filter { it.kind == "upload" }.map { it.photoId }.toSet())
        repo.deletePhoto(photos[0].id)
        assertEquals(1, repo.observePhotos(drop.orderId).first().size)
        assertFalse(File(photos[0].fullPath).exists())
        assertEquals(listOf(photos[1].id), repo.uploadBatch(10).map { it.photoId })
    }

    /**
     * A backup is exported to bytes and imported two ways. With replace, rows and photo files made
     * after the export are removed and the exported ones come back. With merge, the later rows
     * stay. Both restores bring back the balance of 3 000.
     */
    @Test fun backupExportImport() = test {
        val drop = repo.receiveCaps("Ada", "", 2, "", "", 0, 3_000)
        repo.saveCapturedPhoto(drop.capId, shot())
        val photo = repo.observePhotos(drop.orderId).first().single()
        val bytes = File(photo.fullPath).readBytes()
        val backup = ByteArrayOutputStream().also { repo.exportBackup(it) }.toByteArray()
        // replace: rows and files made after the export are gone, the exported ones are back
        val extra = repo.addCustomer("Extra", "", "")
        repo.deletePhoto(photo.id)
        val stray = File(File(context.filesDir, "photos/full"), "stray.jpg").apply { writeText("x") }
        repo.importBackup(ByteArrayInputStream(backup), replace = true)
        assertNull(repo.getCustomer(extra))
        assertFalse(stray.exists())
        val restored = repo.photo(photo.id)!!
        assertNull(restored.deletedAt)
        assertTrue(File(restored.fullPath).readBytes().contentEquals(bytes))
        assertEquals(3_000, repo.getCustomer(order(drop.orderId).customerId)!!.balanceKobo)
        assertEquals(3_000, summary().outstandingKobo)
        // merge: the backup's rows come back beside the ones made since
        val later = repo.addCustomer("Later", "", "")
        repo.importBackup(ByteArrayInputStream(backup), replace = false)
        assertNotNull(repo.getCustomer(later))
        // After the merge, exactly the restored Ada and the later customer exist. Extra was
        // dropped by the replace.
        assertEquals(2, db.customers().exportAll().size)
        // An empty stream is refused with a message, not taken as an empty backup.
        val e = assertThrows(ShopClosedException::class.java) {
            runBlocking { repo.importBackup(ByteArrayInputStream(ByteArray(0)), replace = false) }
        }
        assertEquals("That file is not a Cap Store backup.", e.message)
    }

    /**
     * A pulled record wins when its updatedAt is not older than the local one. The local edit
     * after the first pull is stamped later than 150, so "Older" loses. Long.MAX_VALUE always
     * wins, and an equal 100 on the order overwrites its status.
     */
    @Test fun pulledChangesMergeByUpdatedAt() = test {
        fun pull(json: String) = runBlocking { repo.applyPull(JSONObject(json)) }
        pull("""{"customers":[{"id":"c1","name":"Pulled","updatedAt":100}],
            "orders":[{"id":"o1","customerId":"c1","customerName":"Pulled","status":"in_shop","capCount":2,"updatedAt":100}],
            "caps":[{"id":"k1","orderId":"o1","customerId":"c1","label":"2 caps","updatedAt":100}],
            "ledger":[{"id":"l1","customerId":"c1","orderId":"o1","type":"charge","amountKobo":700,"updatedAt":100}],
            "photos":[{"id":"p1","capId":"k1","orderId":"o1","hasFile":true,"updatedAt":100}]}""")
        assertEquals(700, repo.getCustomer("c1")!!.balanceKobo)
        assertEquals(2, order("o1").capCount)
        // The pulled photo is marked hasFile, so it is queued for download.
        assertEquals(listOf("p1"), repo.downloadBatch(10).map { it.photoId })
        repo.updateCustomer("c1", "Local", "", "")
        pull("""{"customers":[{"id":"c1","name":"Older","updatedAt":150}]}""")
        assertEquals("Local", repo.getCustomer("c1")!!.name)
        pull("""{"customers":[{"id":"c1","name":"Newer","updatedAt":${Long.MAX_VALUE}}],
            "orders":[{"id":"o1","customerId":"c1","status":"ready","updatedAt":100}]}""")
        assertEquals("Newer", repo.getCustomer("c1")!!.name)
        assertEquals("ready", order("o1").status) // an equal updatedAt overwrites
        // a record without updatedAt fails the pull, and the whole pull rolls back
        assertThrows(Exception::class.java) { pull("""{"customers":[{"id":"c2","updatedAt":5},{"id":"c3"}]}""") }
        assertNull(repo.getCustomer("c2"))
    }

    /**
     * Caps in the shop are 2 + 1 + 3 = 6. Bola's hand-over leaves 3, which also count as collected
     * this week. Ada's preview row sums her two held orders to 3 caps. The 5 ms sleep gives the
     * second order a later time, so the first one is the oldest holding.
     */
    @Test fun dashboardFigures() = test {
        val ada1 = repo.receiveCaps("Ada", "", 2, "", "", 0, 0).orderId
        Thread.sleep(5)
        repo.receiveCaps("Ada", "", 1, "", "", 0, 0)
        val bola = repo.receiveCaps("Bola", "", 3, "", "", 0, 0).orderId
        assertEquals(6, repo.observeCapsInShop().first())
        repo.handOver(bola, "self", "", "")
        assertEquals(3, repo.observeCapsInShop().first())
        assertEquals(3, repo.observeCapsCollectedThisWeek().first())
        val row = repo.previewInShop("").first().single()
        assertEquals(listOf("Ada", 3, 2), listOf(row.customer.name, row.caps, row.records))
        // Bola's caps were handed over, so a search for "bol" among customers with caps in the
        // shop finds nothing.
        assertTrue(repo.observeInShop("bol").first().isEmpty())
        assertEquals(ada1, repo.oldestHoldingId(row.customer.id))
        assertEquals(listOf("Ada"), repo.searchCustomers("ad").map { it.name })
    }

    /**
     * Each gated write must throw with the sign-in message and leave the outbox, the customer
     * count and the order as they were.
     */
    @Test fun closedGateThrowsAndWritesNothing() = test {
        val drop = repo.receiveCaps("Ada", "", 1, "", "", 0, 0)
        val before = outbox().size
        gateOpen = false
        val writes = listOf<suspend () -> Any>(
            { repo.receiveCaps("Bola", "", 1, "", "", 0, 0) }, { repo.addCustomer("Bola", "", "") },
            { repo.addMoney(order(drop.orderId).customerId, drop.orderId, "charge", 100, "") },
            { repo.saveCapturedPhoto(drop.capId, shot()) }, { repo.deleteOrder(drop.orderId) },
        )
        for (write in writes) {
            val e = assertThrows(ShopClosedException::class.java) { runBlocking { write() } }
            assertEquals("This phone is not signed in.", e.message)
        }
        assertEquals(before, outbox().size)
        assertEquals(1, db.customers().exportAll().size)
        assertNull(order(drop.orderId).deletedAt)
    }

    /**
     * Each write in the list must add at least one outbox row, and the failing write is named by
     * its index. The last row's payload has to carry the same id as its entityId.
     */
    @Test fun everyWriteLeavesAnOutboxRow() = test {
        val drop = repo.receiveCaps("Ada", "", 1, "", "", 0, 500)
        // A drop-off with a charge writes one of each entity type: customer, order, cap and
        // ledger.
        assertEquals(setOf("customer", "order", "cap", "ledger"), outbox().map { it.entityType }.toSet())
        val customer = order(drop.orderId).customerId
        val writes = listOf<suspend () -> Any>(
            { repo.addCustomer("Bola", "", "") }, { repo.updateCustomer(customer, "Ada B", "", "") },
            { repo.setCustomerActive(customer, false) }, { repo.setOrderStatus(drop.orderId, "ready") },
            { repo.updateOrder(drop.orderId, "Blue", "") }, { repo.addMoreCaps(drop.orderId, 1, 0) },
            { repo.addCap(drop.orderId, "") }, { repo.correctCapCount(drop.orderId, 5) },
            { repo.saveCapturedPhoto(drop.capId, shot()) },
            { repo.addMoney(customer, drop.orderId, "deposit", 200, "") },
            { repo.correctMoney(repo.observeOrderLedger(drop.orderId).first().first().id, 300) },
            { repo.removeMoney(repo.observeOrderLedger(drop.orderId).first().first().id) },
            { repo.handOver(drop.orderId, "self", "", "") }, { repo.deleteCap(drop.capId) },
            { repo.deleteOrder(drop.orderId) },
        )
        for ((i, write) in writes.withIndex()) {
            val before = outbox().size
            write()
            assertTrue("write $i", outbox().size > before)
        }
        val last = outbox().last()
        assertEquals(last.entityId, JSONObject(last.payload).getString("id"))
        repo.deleteOutbox(outbox().map { it.id })
        assertTrue(outbox().isEmpty())
    }

    /**
     * Rebuilds the version-5 file from the current schema, less the collectorPhotoPath column,
     * seeds a summary, a customer and an order, and sets version 5. Reopening must run
     * MIGRATION_5_6 and keep the rows.
     */
    @Test fun version5FileUpgrades() = test {
        // The version-5 file: the schema Room builds, less the column MIGRATION_5_6 adds.
        val schema = db.openHelper.readableDatabase.query(
            "SELECT sql FROM sqlite_master WHERE sql IS NOT NULL AND name NOT IN ('room_master_table', 'android_metadata', 'sqlite_sequence')",
        ).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        // The database is closed before its file is deleted and rewritten outside Room.
        db.close()
        context.deleteDatabase("capstore.db")
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("capstore.db"), null).use { v5 ->
            schema.forEach { v5.execSQL(it.replace("`collectorPhotoPath` TEXT NOT NULL, ", "")) }
            v5.execSQL("INSERT INTO shop_summary VALUES (1, 0, 1, 0, 1)")
            v5.execSQL("INSERT INTO customers (id, name, phone, note, outstandingKobo, createdAt, updatedAt, serverRev, active, photoPath) " +
                "VALUES ('c1', 'Ada', '0803', '', 900, 1, 1, 0, 1, '')")
            v5.execSQL("INSERT INTO orders (id, customerId, customerName, label, note, status, createdAt, updatedAt, serverRev, " +
                "capCount, collectorName, collectorPhone, collectedBy, collectedAt) " +
                "VALUES ('o1', 'c1', 'Ada', '2 caps', '', 'in_shop', 1, 1, 0, 2, '', '', '', 0)")
            v5.version = 5
        }
        // open() makes a new AppDatabase and LedgerRepository on the rewritten file, and so runs
        // the upgrade.
        open()
        assertEquals("Ada", repo.getCustomer("c1")!!.name)
        // The migrated order gets an empty collectorPhotoPath and keeps its 2 caps.
        with(order("o1")) { assertEquals(2, capCount); assertEquals("", collectorPhotoPath) }
        assertEquals(2, repo.observeCapsInShop().first())
        // The hand-over writes the new columns, which shows that the upgraded table accepts
        // writes.
        repo.handOver("o1", "self", "", "")
        assertEquals("collected", order("o1").status)
    }
}
