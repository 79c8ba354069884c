/*
 * Opens the app's single Room database over SQLCipher, encrypting the file with the caller's
 * passphrase, and hands out one DAO per table group. Room upgrades older files through the chained
 * migrations, which add columns with defaults so existing rows stay valid. Any start version with
 * no migration path is instead dropped and rebuilt empty. A brand-new file gets its one shop
 * summary row seeded in the create callback, so code reading that row finds it from the start.
 */
package ng.com.cannysoft.capstore.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Raising version needs a migration that ends at the new number; without one, the destructive
 * fallback below wipes every table on upgrade.
 */
@Database(
    entities = [CustomerEntity::class, OrderEntity::class, CapEntity::class,
        LedgerEntryEntity::class, OutboxEntity::class, ShopSummaryEntity::class, LicenseEntity::class,
        PhotoEntity::class, PhotoQueueEntity::class, ActivityEntity::class, MetaEntity::class],
    version = 6,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun customers(): CustomerDao
    abstract fun orders(): OrderDao
    abstract fun caps(): CapDao
    abstract fun ledger(): LedgerDao
    abstract fun outbox(): OutboxDao
    abstract fun summary(): SummaryDao
    abstract fun license(): LicenseDao
    abstract fun photos(): PhotoDao
    abstract fun photoQueue(): PhotoQueueDao
    abstract fun activities(): ActivityDao
    abstract fun meta(): MetaDao

    companion object {
        fun open(context: Context, passphrase: ByteArray): AppDatabase {
            // The SQLCipher native library must be loaded before the open helper factory touches
            // the file; repeat calls in the same process do nothing.
            System.loadLibrary("sqlcipher")
            return Room.databaseBuilder(context, AppDatabase::class.java, "capstore.db")
                .openHelperFactory(SupportOpenHelperFactory(passphrase))
                .setJournalMode(JournalMode.WRITE_AHEAD_LOGGING)
                .addMigrations(MIGRATION_1_3, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                .fallbackToDestructiveMigration()
                .addCallback(object : RoomDatabase.Callback() {
                    // Runs only when the file is first created, never during a migration, and
                    // inserts summary row id 1 with every counter at zero.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        db.execSQL(
                            "INSERT INTO shop_summary " +
                                "(id, outstandingKobo, pendingOrders, completedOrders, customerCount) " +
                                "VALUES (1, 0, 0, 0, 0)"
                        )
                    }
                })
                .build()
        }

        /** Adds collection tracking (order: count/collector/timestamp; customer: active). */
        private val MIGRATION_1_3 = object : Migration(1, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite refuses to add a NOT NULL column without a default, so each column gets
                // one: existing orders read as one cap, no collector, and collectedAt 0.
                db.execSQL("ALTER TABLE orders ADD COLUMN capCount INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE orders ADD COLUMN collectorName TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE orders ADD COLUMN collectorPhone TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE orders ADD COLUMN collectedBy TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE orders ADD COLUMN collectedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE customers ADD COLUMN active INTEGER NOT NULL DEFAULT 1")
            }
        }

        /** Adds the customer active flag on its own, for databases at version 2. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // A version-2 file takes this step alone, so it gains only the active flag; a
            // version-1 file gets the order collection columns from the 1→3 step instead.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE customers ADD COLUMN active INTEGER NOT NULL DEFAULT 1")
            }
        }

        /** Adds the customer activity timeline (purely additive — nothing else changes). */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Room checks the upgraded schema against the entity when opening, so the columns,
                // nullability and index names here must match ActivityEntity; orderId is the only
                // nullable column.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS activities (" +
                        "id TEXT NOT NULL PRIMARY KEY, customerId TEXT NOT NULL, " +
                        "orderId TEXT, title TEXT NOT NULL, detail TEXT NOT NULL, " +
                        "createdAt INTEGER NOT NULL)",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_activities_customerId_createdAt ON activities(customerId, createdAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_activities_orderId ON activities(orderId)")
            }
        }

        /** Adds a local customer photo path. */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE customers ADD COLUMN photoPath TEXT NOT NULL DEFAULT ''")
            }
        }

        /** Adds a local collector photo path to orders. */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE orders ADD COLUMN collectorPhotoPath TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
