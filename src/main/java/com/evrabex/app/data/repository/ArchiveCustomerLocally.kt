/*
 * Marks one locally stored customer as ARCHIVED by upserting a copy of its row.
 */
package com.evrabex.app.data.repository

internal suspend fun OperationsRepositoryImpl.archiveCustomerLocally(
    customerId: String, organizationId: String
) {
    // Returns quietly when there is no DAO or no matching row.
    val dao = customerDao ?: return
    val entity = dao.getCustomerById(customerId, organizationId) ?: return
    dao.upsertCustomers(listOf(entity.copy(status = "ARCHIVED")))
}
