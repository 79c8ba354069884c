/*
 * Exercises the lease clock, the stored status flag and the keystore-backed passphrase under
 * Robolectric. tickLease is fed a snapshot plus a wall-clock reading and a since-boot reading, and
 * the test checks which status and trusted time come out. renewedLease restarts a lease from the
 * trusted time already reached. The flag and vault checks build fresh instances on the same
 * application context, so what one instance writes, another must read back. A vault wipe must
 * replace both the passphrase and the install key.
 */
package ng.com.cannysoft.capstore.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ng.com.cannysoft.capstore.AppTestRunner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppTestRunner::class)
@Config(application = android.app.Application::class)
class SecurityTest {
    private val day = 24L * 60 * 60 * 1000
    /**
     * The first tick passes 1_000_000 + 60_000 and 500 + 60_000, one minute on both clocks, so
     * trusted time grows by exactly 60_000.
     */
    private val start = LeaseSnapshot(0, 0, DEFAULT_LEASE_MS, 1_000_000, 500, STATUS_ACTIVE)
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun tickLeaseRules() {
        // elapsed time counts; the wall clock set back past the skew is tampering, within it is not
        val t = tickLease(start, 1_000_000 + 60_000, 500 + 60_000)
        assertEquals(STATUS_ACTIVE, t.status)
        assertEquals(60_000, t.trustedElapsedMs)
        // Going one minute back on the wall clock still passes, but three minutes back is
        // tampering, so the allowed skew lies between the two.
        assertEquals(STATUS_ACTIVE, tickLease(t, t.wallHighWaterMs - 60_000, t.lastElapsedRealtime + 1).status)
        assertEquals(STATUS_TAMPERED, tickLease(t, t.wallHighWaterMs - 3 * 60_000, t.lastElapsedRealtime + 1).status)
        // reboot: the since-boot counter restarts, the wall-clock gain counts instead
        val rebooted = tickLease(t, t.wallHighWaterMs + 5_000, 10)
        assertEquals(t.trustedElapsedMs + 5_000, rebooted.trustedElapsedMs)
        assertEquals(10, rebooted.lastElapsedRealtime)
        // the lease used up -> readonly, and it stays so until renewed
        val used = tickLease(t, t.wallHighWaterMs + 15 * day, t.lastElapsedRealtime + 15 * day)
        assertEquals(STATUS_READONLY, used.status)
        // Lengthening the lease on a readonly snapshot does not reactivate it; here only
        // renewedLease brings back STATUS_ACTIVE.
        val stillReadonly = tickLease(used.copy(leaseDurationMs = 100 * day), used.wallHighWaterMs + 1, used.lastElapsedRealtime + 1)
        assertEquals(STATUS_READONLY, stillReadonly.status)
        val renewed = renewedLease(used, used.wallHighWaterMs + 10, used.lastElapsedRealtime + 10, ROOTED_LEASE_MS)
        assertEquals(STATUS_ACTIVE, renewed.status)
        assertEquals(used.trustedElapsedMs, renewed.issuedTrustedMs)
        assertEquals(ROOTED_LEASE_MS, renewed.leaseDurationMs)
        assertEquals(STATUS_ACTIVE, tickLease(renewed, renewed.wallHighWaterMs + 1, renewed.lastElapsedRealtime + 1).status)
        // terminal statuses come back as they are
        for (s in listOf(STATUS_REVOKED, STATUS_TAMPERED, STATUS_EXPIRED)) {
            val snap = start.copy(status = s)
            // Terminal snapshots come back as the very same object, even with zero clock readings.
            assertSame(snap, tickLease(snap, 0, 0))
        }
    }

    @Test
    fun onlyRevokedCounts() {
        val flags = StatusFlags(context)
        assertFalse(flags.isRevoked())
        flags.write("readonly")
        assertFalse(flags.isRevoked())
        flags.write("revoked")
        assertTrue(StatusFlags(context).isRevoked())
        flags.clear()
        assertEquals("", flags.read())
    }

    @Test
    fun vaultPassphraseAndInstallKey() {
        val first = KeystoreVault(context).getOrCreatePassphrase()
        assertEquals(32, first.size)
        // A second vault instance returns the same 32 bytes, so the passphrase outlives the
        // instance that created it.
        assertArrayEquals(first, KeystoreVault(context).getOrCreatePassphrase())
        val install = KeystoreVault.installKey()
        assertEquals(install, KeystoreVault.installKey())
        KeystoreVault(context).wipe()
        assertFalse(first.contentEquals(KeystoreVault(context).getOrCreatePassphrase()))
        assertNotEquals(install, KeystoreVault.installKey())
    }
}
