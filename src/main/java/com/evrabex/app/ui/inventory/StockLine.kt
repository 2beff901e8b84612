/*
 * Pairs a product's id and name with a Double quantity, so fractional amounts fit.
 */
package com.evrabex.app.ui.inventory

data class StockLine(val productId: String, val productName: String, val quantity: Double)
