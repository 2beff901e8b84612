/*
 * Holds one immutable snapshot of the point-of-sale screen: cart, branch choice, stock levels,
 * submission progress and the finished sale.
 */
package com.evrabex.app.ui.pos

import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.PosCart
import com.evrabex.app.domain.model.SaleRecord
import java.util.UUID

data class PosUiState(
    val cart: PosCart = PosCart(),
    val branches: List<Branch> = emptyList(),
    val selectedBranch: Branch? = null,
    val isSubmitting: Boolean = false,
    val submissionError: String? = null,
    val completedSale: SaleRecord? = null,
    val activeIdempotencyKey: String = UUID.randomUUID().toString(),
    val stockMap: Map<String, Double> = emptyMap(),
)
