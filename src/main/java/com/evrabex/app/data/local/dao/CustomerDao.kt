/*
 * Room DAO for bs_customers, mirroring the category DAO: organization-scoped reads that hide
 * isDeleted rows, offered as a Flow or a one-shot list and sorted by name. Writes replace rows
 * with the same primary key, duplicates left behind when a server row arrives are pruned by
 * serverId, and replaceOrganizationCustomers swaps an organization's whole set atomically.
 */
package com.evrabex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.evrabex.app.data.local.entity.CustomerEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface CustomerDao {
    @Query("SELECT * FROM bs_customers WHERE organizationId = :organizationId AND isDeleted = 0 ORDER BY name ASC")
    fun getCustomersFlow(organizationId: String): Flow<List<CustomerEntity>>

    @Query("SELECT * FROM bs_customers WHERE organizationId = :organizationId AND isDeleted = 0 ORDER BY name ASC")
    suspend fun getCustomersList(organizationId: String): List<CustomerEntity>

    @Query("SELECT * FROM bs_customers WHERE id = :id AND organizationId = :organizationId")
    suspend fun getCustomerById(id: String, organizationId: String): CustomerEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCustomers(customers: List<CustomerEntity>)

    /**
     * Removes a customer whose serverId points at another row in the same organization. Example:
     * c-2 with serverId s-4 goes once s-4 exists; s-4, whose id equals its serverId, remains, and
     * null serverId rows are skipped.
     */
    @Query(
        """
        DELETE FROM bs_customers
        WHERE id != serverId
          AND organizationId = :organizationId
          AND serverId IS NOT NULL
          AND EXISTS(SELECT 1 FROM bs_customers c2 WHERE c2.id = bs_customers.serverId AND c2.organizationId = :organizationId)
        """
    )
    suspend fun cleanupDuplicateClientCustomers(organizationId: String)

    @Query("DELETE FROM bs_customers WHERE id = :id")
    suspend fun deleteCustomerById(id: String)

    @Query("DELETE FROM bs_customers WHERE organizationId = :organizationId")
    suspend fun deleteCustomersByOrg(organizationId: String)

    /**
     * Runs as one transaction, so the delete is rolled back if the insert fails and observers see
     * either the old or the new set.
     */
    @Transaction
    suspend fun replaceOrganizationCustomers(organizationId: String, customers: List<CustomerEntity>) {
        deleteCustomersByOrg(organizationId)
        upsertCustomers(customers)
    }

    /**
     * A hit in any of name, phone or address is enough; a NULL phone or address just fails that
     * branch, since LIKE on NULL is not true.
     */
    @Query("SELECT * FROM bs_customers WHERE organizationId = :organizationId AND isDeleted = 0 AND (name LIKE '%' || :query || '%' OR phone LIKE '%' || :query || '%' OR address LIKE '%' || :query || '%') ORDER BY name ASC")
    fun searchCustomersFlow(organizationId: String, query: String): Flow<List<CustomerEntity>>
}
