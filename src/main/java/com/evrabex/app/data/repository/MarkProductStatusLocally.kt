/*
 * Sets a locally stored product's status to any given string by upserting a copy, skipping
 * silently without a DAO or matching row.
 */
package com.evrabex.app.data.repository

internal suspend fun OperationsRepositoryImpl.markProductStatusLocally(
    productId: String,
    organizationId: String,
    status: String
) {
    val dao = productDao ?: return
    val entity = dao.getProductById(productId, organizationId) ?: return
    dao.upsertProducts(listOf(entity.copy(status = status)))
}
