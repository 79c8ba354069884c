package ng.com.cannysoft.capstore.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.room.withTransaction
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.HashMap
import java.util.HashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of the LedgerRepository class. It covers exporting and importing
// the backup archive, packing and unpacking photo files, and converting rows to and from
// backup JSON. The members below are declared in other parts of the class:
//   suspend fun refreshSummary()
//   private fun capBackup(row: CapEntity): JSONObject
//   private fun photoBackup(row: PhotoEntity): JSONObject
//   private fun ledgerBackup(row: LedgerEntryEntity): JSONObject
//   private fun activityBackup(row: ActivityEntity): JSONObject
class LedgerRepository(private val context: Context, internal val db: AppDatabase) {
    // ---------------- Backup / restore
    suspend fun exportBackup(output: OutputStream) {
        val customers = db.customers().exportAll()
        val orders = db.orders().exportAll()
        val caps = db.caps().exportAll()
        val photos = db.photos().exportAll()
        val ledger = db.ledger().exportAll()
        val activities = db.activities().exportAll()
        val root = JSONObject().put("version", 1)
            .put("customers", JSONArray().also { a -> customers.forEach { a.put(customerBackup(it)) } })
            .put("orders", JSONArray().also { a -> orders.forEach { a.put(orderBackup(it)) } })
            .put("caps", JSONArray().also { a -> caps.forEach { a.put(capBackup(it)) } })
            .put("photos", JSONArray().also { a -> photos.forEach { a.put(photoBackup(it)) } })
            .put("ledger", JSONArray().also { a -> ledger.forEach { a.put(ledgerBackup(it)) } })
            .put("activities", JSONArray().also { a -> activities.forEach { a.put(activityBackup(it)) } })
        ZipOutputStream(output).use { zip ->
            zip.putNextEntry(ZipEntry("backup.json"))
            zip.write(root.toString().toByteArray())
            zip.closeEntry()
            customers.forEach { c -> addZipFile(zip, c.photoPath, "files/customers/${c.id}.jpg") }
            orders.forEach { o -> addZipFile(zip, o.collectorPhotoPath, "files/collectors/${o.id}.jpg") }
            photos.forEach { p ->
                addZipFile(zip, p.fullPath, "files/full/${p.id}.jpg")
                addZipFile(zip, p.thumbPath, "files/thumb/${p.id}.jpg")
            }
        }
    }

    suspend fun importBackup(input: InputStream, replace: Boolean) {
        var json = ""
        val files = HashMap<String, ByteArray>()
        ZipInputStream(input).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val bytes = zip.readBytes()
                if (entry.name == "backup.json") json = String(bytes) else files[entry.name] = bytes
                entry = zip.nextEntry
            }
        }
        if (json.isBlank()) throw ShopClosedException("That file is not a Cap Store backup.")
        val root = JSONObject(json)
        if (root.optInt("version") != 1) throw ShopClosedException("That backup is from a newer Cap Store.")
        val customers = root.getJSONArray("customers")
        val orders = root.getJSONArray("orders")
        val caps = root.getJSONArray("caps")
        val photos = root.getJSONArray("photos")
        val ledger = root.getJSONArray("ledger")
        val activities = root.getJSONArray("activities")
        db.withTransaction {
            if (replace) {
                db.ledger().deleteAll(); db.activities().deleteAll(); db.photos().deleteAll()
                db.caps().deleteAll(); db.orders().deleteAll(); db.customers().deleteAll()
            }
            for (i in 0 until customers.length()) {
                val c = customers.getJSONObject(i)
                val photoPath = files["files/customers/${c.getString("id")}.jpg"]
                    ?.let { writeBackupFile("customers", c.getString("id"), it) }.orEmpty()
                db.customers().insert(customerFromBackup(c, photoPath))
            }
            for (i in 0 until orders.length()) {
                val o = orders.getJSONObject(i)
                val photoPath = files["files/collectors/${o.getString("id")}.jpg"]
                    ?.let { writeBackupFile("collectors", o.getString("id"), it) }.orEmpty()
                db.orders().insert(orderFromBackup(o, photoPath))
            }
            for (i in 0 until caps.length()) db.caps().insert(capFromBackup(caps.getJSONObject(i)))
            for (i in 0 until photos.length()) {
                val p = photos.getJSONObject(i)
                val id = p.getString("id")
                val fullPath = files["files/full/$id.jpg"]?.let { writeBackupFile("full", id, it) }
                    ?: File(p.optString("fullPath")).absolutePath
                val thumbPath = files["files/thumb/$id.jpg"]?.let { writeBackupFile("thumb", id, it) }
                    ?: File(p.optString("thumbPath")).absolutePath
                db.photos().insert(photoFromBackup(p, fullPath, thumbPath))
            }
            for (i in 0 until ledger.length()) db.ledger().insert(ledgerFromBackup(ledger.getJSONObject(i)))
            for (i in 0 until activities.length()) db.activities().insert(activityFromBackup(activities.getJSONObject(i)))
        }
        // After a replace restore, delete photo files that no restored row refers to.
        if (replace) {
            val referenced = HashSet<String>()
            for (i in 0 until customers.length())
                referenced += "customers/${customers.getJSONObject(i).getString("id")}.jpg"
            for (i in 0 until orders.length())
                referenced += "collectors/${orders.getJSONObject(i).getString("id")}.jpg"
            for (i in 0 until photos.length()) {
                val id = photos.getJSONObject(i).getString("id")
                referenced += "full/$id.jpg"; referenced += "thumb/$id.jpg"
            }
            for (kind in listOf("customers", "collectors", "full", "thumb")) {
                photoDir(kind).listFiles()?.forEach { f ->
                    if ("$kind/${f.name}" !in referenced) f.delete()
                }
            }
        }
        refreshSummary()
    }

    private fun addZipFile(zip: ZipOutputStream, path: String, entryName: String) {
        if (path.isBlank()) return
        val file = File(path)
        if (!file.exists()) return
        zip.putNextEntry(ZipEntry(entryName))
        file.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
    }

    internal fun writeBackupFile(kind: String, id: String, bytes: ByteArray): String {
        val dir = photoDir(kind)
        val file = File(dir, "$id.jpg")
        if (file.canonicalFile.parentFile != dir.canonicalFile) {
            throw ShopClosedException("That file is not a Cap Store backup.")
        }
        file.writeBytes(bytes)
        return file.absolutePath
    }

    private fun photoDir(kind: String) = File(context.filesDir, "photos/$kind").apply { mkdirs() }

    // Writes a scaled JPEG to dest and returns the SHA-256 hex digest of the written file.
    private fun writeScaled(source: File, dest: File, maxEdge: Int, quality: Int): String {
        val bitmap = decodeScaled(source, maxEdge)
        dest.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        bitmap.recycle()
        return MessageDigest.getInstance("SHA-256").digest(dest.readBytes())
            .joinToString("") { "%02x".format(it) }
    }

    // Decodes with a power-of-two sample size, then scales so the longer edge is at most maxEdge.
    private fun decodeScaled(source: File, maxEdge: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        var sample = 1
        while (bounds.outWidth / sample > maxEdge * 2 || bounds.outHeight / sample > maxEdge * 2) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeFile(source.absolutePath, options)
            ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val longest = maxOf(decoded.width, decoded.height).coerceAtLeast(1)
        if (longest <= maxEdge) return decoded
        val scale = maxEdge.toFloat() / longest
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1),
            true
        )
        if (scaled !== decoded) decoded.recycle()
        return scaled
    }

    private fun customerBackup(row: CustomerEntity) = JSONObject()
        .put("id", row.id).put("name", row.name).put("phone", row.phone).put("note", row.note)
        .put("balanceKobo", row.balanceKobo).put("createdAt", row.createdAt)
        .put("updatedAt", row.updatedAt).put("deletedAt", row.deletedAt ?: JSONObject.NULL).put("active", row.active)

    internal fun customerFromBackup(item: JSONObject, photoPath: String) = CustomerEntity(
        item.getString("id"), item.optString("name"), item.optString("phone"), item.optString("note"),
        item.optLong("balanceKobo"), item.optLong("createdAt"), item.optLong("updatedAt"),
        if (item.isNull("deletedAt")) null else item.optLong("deletedAt"),
        active = item.optBoolean("active", true), photoPath = photoPath
    )

    private fun orderBackup(row: OrderEntity) = JSONObject()
        .put("id", row.id).put("customerId", row.customerId).put("customerName", row.customerName)
        .put("label", row.label).put("note", row.note).put("status", row.status)
        .put("createdAt", row.createdAt).put("updatedAt", row.updatedAt)
        .put("deletedAt", row.deletedAt ?: JSONObject.NULL)
        .put("capCount", row.capCount)
        .put("collectorName", row.collectorName).put("collectorPhone", row.collectorPhone)
        .put("collectedBy", row.collectedBy).put("collectedAt", row.collectedAt)

}
