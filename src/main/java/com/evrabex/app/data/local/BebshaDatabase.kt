/*
 * Defines the Room database that holds the sync queue, sync metadata, products, customers and
 * categories, and hands out one shared instance per process. getInstance builds it lazily under a
 * lock on the companion object and registers MIGRATION_1_2, so a version 1 file gets the two sync
 * tables added before any DAO runs against it. The four DAO accessors are generated by Room and
 * all work through that single instance.
 */
package com.evrabex.app.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.evrabex.app.data.local.dao.CategoryDao
import com.evrabex.app.data.local.dao.CustomerDao
import com.evrabex.app.data.local.dao.ProductDao
import com.evrabex.app.data.local.dao.SyncQueueDao
import com.evrabex.app.data.local.entity.CategoryEntity
import com.evrabex.app.data.local.entity.CustomerEntity
import com.evrabex.app.data.local.entity.ProductEntity
import com.evrabex.app.data.local.entity.SyncMetadataEntity
import com.evrabex.app.data.local.entity.SyncQueueEntity

/**
 * Raising version needs a Migration from the current version passed to addMigrations in
 * getInstance, or Room refuses to open an older file; exportSchema asks Room to write the schema
 * out at build time.
 */
@Database(
    entities = [
        SyncQueueEntity::class,
        SyncMetadataEntity::class,
        ProductEntity::class,
        CustomerEntity::class,
        CategoryEntity::class
    ],
    version = 2,
    exportSchema = true
)
abstract class BebshaDatabase : RoomDatabase() {
    abstract fun syncQueueDao(): SyncQueueDao
    abstract fun productDao(): ProductDao
    abstract fun customerDao(): CustomerDao
    abstract fun categoryDao(): CategoryDao

    companion object {
        private const val DATABASE_NAME = "evrabex.db"

        @Volatile
        private var INSTANCE: BebshaDatabase? = null

        /**
         * Migration script from v1 to v2:
         * Adds sync_queue and sync_metadata tables with indices and unique keys.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // Column names, types, nullability, keys and index names here must match what Room
            // expects for SyncQueueEntity and SyncMetadataEntity, because Room checks the schema
            // after migrating and fails to open the database if they differ.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. Create sync_queue table
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_queue` (
                        `operationId` TEXT NOT NULL,
                        `organizationId` TEXT NOT NULL,
                        `entityType` TEXT NOT NULL,
                        `action` TEXT NOT NULL,
                        `clientId` TEXT,
                        `serverId` TEXT,
                        `idempotencyKey` TEXT NOT NULL,
                        `payloadJson` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `retryCount` INTEGER NOT NULL,
                        `lastError` TEXT,
                        `createdAt` INTEGER NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`operationId`)
                    )
                    """.trimIndent()
                )

                // Create composite indices for fast querying
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_queue_organizationId_status` ON `sync_queue` (`organizationId`, `status`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_queue_organizationId_createdAt` ON `sync_queue` (`organizationId`, `createdAt`)")
                // Unique, so a second row with the same idempotencyKey violates the constraint and
                // one operation cannot be stored twice.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_queue_idempotencyKey` ON `sync_queue` (`idempotencyKey`)")

                // 2. Create sync_metadata table
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_metadata` (
                        `organizationId` TEXT NOT NULL,
                        `lastDownloadCursor` TEXT,
                        `lastSyncTimestamp` INTEGER NOT NULL,
                        `lastSyncError` TEXT,
                        PRIMARY KEY(`organizationId`)
                    )
                    """.trimIndent()
                )

                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_metadata_organizationId` ON `sync_metadata` (`organizationId`)")
            }
        }

        /**
         * Double-checked locking: the outer read skips the lock once the database exists, and the
         * second read inside synchronized stops two threads that both saw null from building two
         * instances. The application context is used so no Activity is held.
         */
        fun getInstance(context: Context): BebshaDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        BebshaDatabase::class.java,
                        DATABASE_NAME
                    )
                        .addMigrations(MIGRATION_1_2)
                        .build()
                    // Stored before returning so every later call takes the unlocked fast path.
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
