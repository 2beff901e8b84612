/*
 * Sends the archive call for one customer and returns the raw Retrofit response unchecked, so
 * callers must inspect its status and body.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.dto.ArchivableRecordDto
import com.evrabex.app.data.remote.dto.DataEnvelope

import retrofit2.Response

internal suspend fun OperationsRepositoryImpl.archiveCustomerRequest(
    organizationId: String,
    customerId: String
): Response<DataEnvelope<ArchivableRecordDto>> {
    // Organization comes first here, the reverse of archiveCustomerLocally's parameter order.
    return api.archiveCustomer(organizationId, customerId)
}
