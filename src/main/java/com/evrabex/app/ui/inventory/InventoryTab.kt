/*
 * Defines the two tabs of the inventory screen; InventoryUiState starts on CURRENT_STOCK.
 */
package com.evrabex.app.ui.inventory

enum class InventoryTab {
    CURRENT_STOCK,
    MOVEMENT_LOG
}
