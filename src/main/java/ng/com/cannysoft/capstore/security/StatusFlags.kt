/*
 * Stores one status string in a text file so it survives restarts; a missing file reads as empty,
 * and only the exact text revoked counts as revoked.
 */
package ng.com.cannysoft.capstore.security

import android.content.Context
import java.io.File

class StatusFlags(context: Context) {
    private val file = File(context.filesDir, "device_status.txt")
    fun read(): String = if (file.exists()) file.readText().trim() else ""
    fun write(status: String) { file.parentFile?.mkdirs(); file.writeText(status) }
    fun clear() { file.delete() }
    fun isRevoked() = read() == "revoked"
}
