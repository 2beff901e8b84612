/*
 * Declares master data access in two styles: observe functions return Flows of products, customers
 * and categories, and refresh functions return only Result<Unit>. List data for those three types
 * therefore comes only from the Flows. Inventory, product, customer and category create calls are
 * one-shot suspending functions returning Result.
 */
package com.evrabex.app.domain.repository

import com.evrabex.app.domain.model.Category
import com.evrabex.app.domain.model.Customer
import com.evrabex.app.domain.model.InventoryItem
import com.evrabex.app.domain.model.InventoryMovement
import com.evrabex.app.domain.model.Product
import kotlinx.coroutines.flow.Flow

interface MasterDataRepository {
    /**
     * Is not suspending and returns a Flow, so it can be called outside a coroutine. searchQuery
     * and categoryId default to null.
     */
    fun observeProducts(organizationId: String, searchQuery: String? = null, categoryId: String? = null): Flow<List<Product>>
    fun observeCustomers(organizationId: String, searchQuery: String? = null): Flow<List<Customer>>
    fun observeCategories(organizationId: String, searchQuery: String? = null): Flow<List<Category>>

    /**
     * Returns Result<Unit> rather than the list, so the refreshed products are read through
     * observeProducts.
     */
    suspend fun refreshProducts(organizationId: String): Result<Unit>
    suspend fun refreshCustomers(organizationId: String): Result<Unit>
    suspend fun refreshCategories(organizationId: String): Result<Unit>
    suspend fun refreshAll(organizationId: String): Result<Unit>

    suspend fun getInventory(organizationId: String, search: String? = null, branchId: String? = null): Result<List<InventoryItem>>
    /**
     * quantity is a Double here, while minStock in the product calls is an Int.
     */
    suspend fun adjustInventory(organizationId: String, productId: String, branchId: String, quantity: Double, reason: String?): Result<Unit>
    suspend fun stockIn(organizationId: String, productId: String, branchId: String, quantity: Double, note: String?): Result<Unit>
    /**
     * Every filter defaults to null, so a caller may pass only organizationId.
     */
    suspend fun getInventoryMovements(organizationId: String, branchId: String? = null, productId: String? = null, movementType: String? = null): Result<List<InventoryMovement>>

    /**
     * Prices and taxRate are Double here, unlike FinanceRepository's BigDecimal amounts. unit
     * defaults to "pcs" and status defaults to "ACTIVE".
     */
    suspend fun createProduct(organizationId: String, name: String, categoryId: String? = null, sku: String? = null, barcode: String? = null, brand: String? = null, unit: String = "pcs", purchasePrice: Double = 0.0, sellingPrice: Double = 0.0, taxRate: Double = 0.0, minStock: Int = 0, status: String = "ACTIVE"): Result<Product>
    /**
     * Repeats the create defaults, so an omitted argument passes that default rather than the
     * product's current value.
     */
    suspend fun updateProduct(organizationId: String, productId: String, name: String, categoryId: String? = null, sku: String? = null, barcode: String? = null, brand: String? = null, unit: String = "pcs", purchasePrice: Double = 0.0, sellingPrice: Double = 0.0, taxRate: Double = 0.0, minStock: Int = 0, status: String = "ACTIVE"): Result<Product>
    suspend fun createCustomer(organizationId: String, name: String, phone: String? = null, alternatePhone: String? = null, email: String? = null, notes: String? = null, creditLimit: Double = 0.0, openingBalance: Double = 0.0): Result<Customer>
    /**
     * description is non-null with no default, so it must always be given.
     */
    suspend fun createCategory(organizationId: String, name: String, description: String): Result<Category>
}
