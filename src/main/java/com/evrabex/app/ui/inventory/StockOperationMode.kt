/*
 * Lists the stock operations; each constant carries its own display label.
 */
package com.evrabex.app.ui.inventory

enum class StockOperationMode(val label: String) {
    STOCK_OUT("স্টক আউট (নষ্ট/হারানো)"),
    TRANSFER("শাখা ট্রান্সফার")
}
