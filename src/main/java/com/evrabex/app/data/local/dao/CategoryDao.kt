/*
 * Room DAO for bs_categories, with every query scoped to one organization except the delete by id.
 * Reads skip rows flagged isDeleted and come either as a Flow that re-emits when the table changes
 * or as a one-shot suspend list. Inserts replace rows with the same primary key, and
 * replaceOrganizationCategories swaps an organization's whole set in one transaction.
 */
package com.evrabex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.evrabex.app.data.local.entity.CategoryEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    /**
     * Ordering by parentId first keeps siblings together; in SQLite NULL sorts first under ASC, so
     * rows with no parentId lead.
     */
    @Query("SELECT * FROM bs_categories WHERE organizationId = :organizationId AND isDeleted = 0 ORDER BY parentId ASC, sortOrder ASC")
    fun getCategoriesFlow(organizationId: String): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM bs_categories WHERE organizationId = :organizationId AND isDeleted = 0 ORDER BY parentId ASC, sortOrder ASC")
    suspend fun getCategoriesList(organizationId: String): List<CategoryEntity>

    @Query("SELECT * FROM bs_categories WHERE id = :id AND organizationId = :organizationId")
    suspend fun getCategoryById(id: String, organizationId: String): CategoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCategories(categories: List<CategoryEntity>)

    /**
     * Deletes a row whose serverId names a different row already present in the same organization,
     * keeping the row keyed by the server id. Example: row c-1 with serverId s-9 is deleted only
     * if row s-9 exists; s-9 itself has id equal to serverId and stays, and rows with null
     * serverId are never touched.
     */
    @Query(
        """
        DELETE FROM bs_categories
        WHERE id != serverId
          AND organizationId = :organizationId
          AND serverId IS NOT NULL
          AND EXISTS(SELECT 1 FROM bs_categories c2 WHERE c2.id = bs_categories.serverId AND c2.organizationId = :organizationId)
        """
    )
    suspend fun cleanupDuplicateClientCategories(organizationId: String)

    @Query("DELETE FROM bs_categories WHERE id = :id")
    suspend fun deleteCategoryById(id: String)

    @Query("DELETE FROM bs_categories WHERE organizationId = :organizationId")
    suspend fun deleteCategoriesByOrg(organizationId: String)

    @Transaction
    suspend fun replaceOrganizationCategories(organizationId: String, categories: List<CategoryEntity>) {
        deleteCategoriesByOrg(organizationId)
        upsertCategories(categories)
    }

    /**
     * Substring match via LIKE; SQLite's LIKE ignores case only for ASCII letters, and % or _ in
     * query act as wildcards.
     */
    @Query("SELECT * FROM bs_categories WHERE organizationId = :organizationId AND isDeleted = 0 AND name LIKE '%' || :query || '%' ORDER BY name ASC")
    fun searchCategoriesFlow(organizationId: String, query: String): Flow<List<CategoryEntity>>
}
