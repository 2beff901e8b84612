/*
 * Holds the display text for one recent sale row; isWalkIn defaults to true.
 */
package com.evrabex.app.ui.home

data class RecentSaleItem(
    val title: String,
    val itemsCountText: String,
    val amountText: String,
    val timeText: String,
    val isWalkIn: Boolean = true
)
