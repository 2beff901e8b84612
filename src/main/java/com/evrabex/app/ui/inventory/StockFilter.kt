/*
 * Enumerates the stock-level filter choices; InventoryUiState starts with ALL.
 */
package com.evrabex.app.ui.inventory

enum class StockFilter {
    ALL, IN_STOCK, LOW_STOCK, OUT_OF_STOCK
}
