/*
 * Kinds of records a sync queue entry can carry changes for.
 */
package com.evrabex.app.data.local.entity

enum class SyncQueueEntityType {
    CUSTOMER,
    CATEGORY,
    PRODUCT,
    SALE,
    PAYMENT,
    INVENTORY_ADJUSTMENT
}
