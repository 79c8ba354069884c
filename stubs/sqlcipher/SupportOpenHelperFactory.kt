/*
 * Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SupportOpenHelperFactory (from
 * net.zetetic:sqlcipher-android), whose native library cannot load on the JVM. It shadows the real
 * class on the test class path and hands every database to androidx.sqlite's framework open
 * helper, so the file is plain SQLite and the passphrase is not used.
 */
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(@Suppress("UNUSED_PARAMETER") passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
