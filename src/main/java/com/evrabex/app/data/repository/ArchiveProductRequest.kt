/*
 * Sends the archive call for one product, identified by id alone, and returns the unchecked
 * Retrofit response.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.dto.ArchivableRecordDto
import com.evrabex.app.data.remote.dto.DataEnvelope

import retrofit2.Response

internal suspend fun OperationsRepositoryImpl.archiveProductRequest(
    productId: String
): Response<DataEnvelope<ArchivableRecordDto>> {
    return api.archiveProduct(productId)
}
