/*
 * Declares listing, reading and submitting sales, plus listing and creating branches; each is a
 * suspend call scoped by organizationId that returns a Result. getSales defaults to page 1 with a
 * limit of 20, and its filters default to null. getSaleDetails may succeed with null, which is
 * distinct from failure. submitSale sends the cart with a caller-supplied idempotencyKey.
 */
package com.evrabex.app.domain.repository

import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.PosCart
import com.evrabex.app.domain.model.SaleRecord

interface SalesRepository {
    suspend fun getSales(
        organizationId: String,
        page: Int = 1,
        limit: Int = 20,
        search: String? = null,
        branchId: String? = null,
        status: String? = null,
        customerId: String? = null,
    ): Result<List<SaleRecord>>

    suspend fun getSaleDetails(organizationId: String, saleId: String): Result<SaleRecord?>

    suspend fun submitSale(
        organizationId: String,
        branchId: String,
        cart: PosCart,
        idempotencyKey: String,
    ): Result<SaleRecord>

    suspend fun getBranches(organizationId: String): Result<List<Branch>>

    suspend fun createBranch(
        organizationId: String,
        name: String,
        code: String,
        address: String? = null,
        phone: String? = null,
        email: String? = null,
        isDefault: Boolean = false,
    ): Result<Branch>
}
