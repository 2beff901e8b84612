/*
 * Holds one immutable snapshot of the inventory screen: loaded lists, the chosen branch, search
 * and filter choices, one-shot messages and summary counts. Every field has a default, so the
 * state can be built with no arguments and changed through copy.
 */
package com.evrabex.app.ui.inventory

import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.Category
import com.evrabex.app.domain.model.InventoryItem
import com.evrabex.app.domain.model.InventoryMovement
import com.evrabex.app.domain.model.Product

/**
 * selectedBranch starts null while selectedBranchName already holds a name. The sort choice is
 * kept as its label text, not an enum.
 */
data class InventoryUiState(
    val isLoading: Boolean = false,
    val items: List<InventoryItem> = emptyList(),
    val movements: List<InventoryMovement> = emptyList(),
    val allProducts: List<Product> = emptyList(),
    val categories: List<Category> = emptyList(),
    val branches: List<Branch> = emptyList(),
    val selectedBranch: Branch? = null,
    val selectedBranchName: String = "Main Branch",
    val searchQuery: String = "",
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val isAdjusting: Boolean = false,

    // UI states
    val selectedTab: InventoryTab = InventoryTab.CURRENT_STOCK,
    val selectedCategory: String? = null,
    val stockFilter: StockFilter = StockFilter.ALL,
    val selectedSort: String = "নাম (A-Z)",
    val isGridView: Boolean = false,

    // Summary Stats
    val totalProductCount: Int = 0,
    val inStockCount: Int = 0,
    val lowStockCount: Int = 0,
    val outOfStockCount: Int = 0,
    val totalStockQuantity: Double = 0.0
)
