/*
 * Integrity helpers: a hashed device identifier, a heuristic root probe and a signing-certificate
 * check, all using sha256Hex.
 */
package ng.com.cannysoft.capstore.security

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.io.File
import java.security.MessageDigest

private const val EXPECTED_CERT_SHA256 = "44b69e0dc29566076b0e522e54c43fec2d846cf34c17293232fe06b2eca3ff24"

@SuppressLint("HardwareIds")
fun devicePublicId(context: Context): String {
    // ANDROID_ID may be null, and every such device then hashes to the same identifier.
    val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "none"
    // sha256 of "capstore-v1|$id"
    return sha256Hex("capstore-v1|$id".toByteArray())
}

/**
 * Gives 64 lowercase hex characters; negative bytes still print as two digits, so -1 becomes ff.
 */
fun sha256Hex(b: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

fun isRooted(): Boolean {
    val candidates = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su",
        "/system/app/Superuser.apk", "/data/adb/magisk"
    )
    // True if any listed su or root-manager path exists, or the build tags contain test-keys.
    return candidates.any { File(it).exists() } || (Build.TAGS ?: "").contains("test-keys")
}

/** True if any resolved signing cert's SHA-256 matches the expected (only when configured). */
fun signatureMatches(context: Context): Boolean {
    if (EXPECTED_CERT_SHA256.trim().isEmpty()) return true  // not configured -> don't enforce
    val pm = context.packageManager
    val pkg = context.packageName
    // From API 28 the signers come from signingInfo; older versions use the deprecated signatures
    // array, and a null result becomes empty, so the check fails.
    val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
        info.signingInfo?.apkContentsSigners ?: emptyArray()
    } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
    }
    // The match ignores case, so an uppercase constant would still match sha256Hex's lowercase
    // output.
    return sigs.any { sha256Hex(it.toByteArray()).equals(EXPECTED_CERT_SHA256.trim(), ignoreCase = true) }
}
