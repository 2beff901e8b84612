/*
 * Room DAO for bs_products, following the same pattern as the customer and category DAOs with
 * extra filters. Reads are scoped to one organization, hide isDeleted rows, sort by name and come
 * as a Flow or a one-shot list. Writes replace rows by primary key, cleanup prunes rows superseded
 * by a server row, deletes work by id, id list or organization, and replaceOrganizationProducts
 * swaps the whole set in one transaction.
 */
package com.evrabex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.evrabex.app.data.local.entity.ProductEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {
    @Query("SELECT * FROM bs_products WHERE organizationId = :organizationId AND isDeleted = 0 ORDER BY name ASC")
    fun getProductsFlow(organizationId: String): Flow<List<ProductEntity>>

    @Query("SELECT * FROM bs_products WHERE organizationId = :organizationId AND isDeleted = 0 ORDER BY name ASC")
    suspend fun getProductsList(organizationId: String): List<ProductEntity>

    @Query("SELECT * FROM bs_products WHERE id = :id AND organizationId = :organizationId")
    suspend fun getProductById(id: String, organizationId: String): ProductEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProducts(products: List<ProductEntity>)

    /**
     * Deletes a product whose serverId names another row in the same organization. Example: p-7
     * with serverId s-1 is removed once s-1 exists; s-1 keeps its row, and products with null
     * serverId are left alone.
     */
    @Query(
        """
        DELETE FROM bs_products
        WHERE id != serverId
          AND organizationId = :organizationId
          AND serverId IS NOT NULL
          AND EXISTS(SELECT 1 FROM bs_products p2 WHERE p2.id = bs_products.serverId AND p2.organizationId = :organizationId)
        """
    )
    suspend fun cleanupDuplicateClientProducts(organizationId: String)

    @Query("DELETE FROM bs_products WHERE id = :id")
    suspend fun deleteProductById(id: String)

    /**
     * Room expands the list into one bound parameter per id; an empty list matches no row.
     */
    @Query("DELETE FROM bs_products WHERE id IN (:ids)")
    suspend fun deleteProductsByIds(ids: List<String>)

    @Query("DELETE FROM bs_products WHERE organizationId = :organizationId")
    suspend fun deleteProductsByOrg(organizationId: String)

    /**
     * Delete and insert commit together, so a failed insert restores the old products and an empty
     * list clears the organization.
     */
    @Transaction
    suspend fun replaceOrganizationProducts(organizationId: String, products: List<ProductEntity>) {
        deleteProductsByOrg(organizationId)
        upsertProducts(products)
    }

    /**
     * Matches the query as a substring of name, barcode or system code; NULL columns simply fail
     * their branch.
     */
    @Query("SELECT * FROM bs_products WHERE organizationId = :organizationId AND isDeleted = 0 AND (name LIKE '%' || :query || '%' OR barcode LIKE '%' || :query || '%' OR systemCode LIKE '%' || :query || '%') ORDER BY name ASC")
    fun searchProductsFlow(organizationId: String, query: String): Flow<List<ProductEntity>>

    /**
     * categoryId is matched exactly, so products filed under child categories are not returned for
     * a parent.
     */
    @Query("SELECT * FROM bs_products WHERE organizationId = :organizationId AND isDeleted = 0 AND categoryId = :categoryId ORDER BY name ASC")
    fun getProductsByCategoryFlow(organizationId: String, categoryId: String): Flow<List<ProductEntity>>
}
