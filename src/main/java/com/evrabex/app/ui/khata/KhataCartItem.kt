/*
 * Holds one khata cart line and prices it as rate times quantity, scaled for small units.
 */
package com.evrabex.app.ui.khata

data class KhataCartItem(
    val name: String,
    val qty: Double,
    val unit: String,
    val rate: Double,
    val purchasePrice: Double = 0.0
) {
    val lineTotal: Double
        get() {
            // For the two listed units qty is divided by 1000: qty 500 at rate 80 gives 40.
            val effectiveQty = when {
                unit == "গ্রাম" -> qty / 1000.0
                unit == "মিলি" -> qty / 1000.0
                else -> qty
            }
            return rate * effectiveQty
        }
}
