/*
 * Immutable state for the product archive screen: the tab and search that pick which catalog items
 * are listed, plus loading, messages and in-progress actions.
 */
package com.evrabex.app.ui.product

import com.evrabex.app.domain.model.CatalogItem

data class ProductArchiveUiState(
    val tab: ProductArchiveTab = ProductArchiveTab.ACTIVE,
    val search: String = "",
    val isLoading: Boolean = false,
    val products: List<CatalogItem> = emptyList(),
    val errorMessage: String? = null,
    val message: String? = null,
    val workingProductId: String? = null,
    val pendingAction: CatalogItem? = null,
)
