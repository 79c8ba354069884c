/*
 * Keeps a random 32-byte passphrase on disk, encrypted under an AES-256-GCM key held in the
 * Android Keystore, and separately creates an EC signing key whose certificate hash identifies the
 * install. getOrCreatePassphrase first makes sure the wrapping key exists, then either creates and
 * stores a passphrase or decrypts the stored one, so the key and the file must stay in step. wipe
 * removes the file and both keystore entries, after which the next call produces a different
 * passphrase.
 */
package ng.com.cannysoft.capstore.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class KeystoreVault(context: Context) {
    private val passFile = File(context.filesDir, "db.pass")

    fun getOrCreatePassphrase(): ByteArray {
        ensureWrapKey()
        // On first run the plaintext is returned directly. The file then holds the 12-byte IV, 32
        // bytes of ciphertext and the 16-byte GCM tag, 60 bytes in all.
        if (!passFile.exists()) {
            val p = ByteArray(32).also { SecureRandom().nextBytes(it) }
            passFile.writeBytes(encrypt(p))
            return p
        }
        return decrypt(passFile.readBytes())
    }

    private fun ensureWrapKey() {
        val ks = keyStore()
        if (ks.containsAlias(WRAP_ALIAS)) return
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // Because randomized encryption is required, the keystore chooses the IV itself, which is
        // why encrypt reads c.iv after init rather than supplying one.
        kg.init(
            KeyGenParameterSpec.Builder(
                WRAP_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        kg.generateKey()
    }

    private fun encrypt(raw: ByteArray): ByteArray {
        val c = Cipher.getInstance(TRANSFORMATION)
        c.init(Cipher.ENCRYPT_MODE, wrapKey())
        val iv = c.iv
        return iv + c.doFinal(raw)
    }

    private fun decrypt(blob: ByteArray): ByteArray {
        // Splits the blob in the layout encrypt writes. A blob shorter than 12 bytes makes
        // copyOfRange throw, and doFinal throws if the tag does not verify.
        val iv = blob.copyOfRange(0, 12)
        val ct = blob.copyOfRange(12, blob.size)
        val c = Cipher.getInstance(TRANSFORMATION)
        c.init(Cipher.DECRYPT_MODE, wrapKey(), GCMParameterSpec(128, iv))
        return c.doFinal(ct)
    }

    private fun wrapKey() = keyStore().getKey(WRAP_ALIAS, null) as SecretKey

    fun wipe() {
        passFile.delete()
        val ks = keyStore()
        if (ks.containsAlias(WRAP_ALIAS)) ks.deleteEntry(WRAP_ALIAS)
        if (ks.containsAlias(INSTALL_ALIAS)) ks.deleteEntry(INSTALL_ALIAS)
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val WRAP_ALIAS = "capstore_db_wrap"
        private const val INSTALL_ALIAS = "capstore_install"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"

        /**
         * Each call returns a fresh handle, and load(null) must run before aliases can be queried.
         */
        fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

        /**
         * Returns the hex SHA-256 of the P-256 signing key's certificate, generating the key only
         * when the alias is absent, so the value is stable until wipe deletes it.
         */
        fun installKey(): String {
            val ks = keyStore()
            if (!ks.containsAlias(INSTALL_ALIAS)) {
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).apply {
                    initialize(
                        KeyGenParameterSpec.Builder(INSTALL_ALIAS, KeyProperties.PURPOSE_SIGN)
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).build()
                    )
                }.generateKeyPair()
            }
            return sha256Hex(ks.getCertificate(INSTALL_ALIAS).encoded)
        }
    }
}
