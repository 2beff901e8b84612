/*
 * Lists the kinds of record that a sync operation can target.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
enum class SyncEntityTypeDto {
    CUSTOMER,
    CATEGORY,
    PRODUCT,
    SALE,
    PAYMENT,
    INVENTORY_ADJUSTMENT
}
