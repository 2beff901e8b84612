/*
 * Sends the restore call for one product by id and returns the unchecked Retrofit response,
 * undoing archiveProductRequest.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.dto.ArchivableRecordDto
import com.evrabex.app.data.remote.dto.DataEnvelope

import retrofit2.Response

internal suspend fun OperationsRepositoryImpl.restoreProductRequest(
    productId: String
): Response<DataEnvelope<ArchivableRecordDto>> {
    return api.restoreProduct(productId)
}
