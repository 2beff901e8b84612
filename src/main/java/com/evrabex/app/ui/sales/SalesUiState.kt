/*
 * Immutable snapshot the sales screen renders: fetched sales and branches, the chosen filters, a
 * loading flag and the latest error text.
 */
package com.evrabex.app.ui.sales

import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.SaleRecord

data class SalesUiState(
    val isLoading: Boolean = false,
    val sales: List<SaleRecord> = emptyList(),
    val branches: List<Branch> = emptyList(),
    
    // Filters
    val selectedBranchId: String? = null, // null means "All Branches"
    val selectedStatus: String? = null,  // null means "All Statuses"
    val searchQuery: String = "",
    
    val errorMessage: String? = null
)
