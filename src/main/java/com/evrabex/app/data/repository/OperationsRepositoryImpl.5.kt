package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.UpdateSupplierRequestDto
import com.evrabex.app.domain.model.SupplierProfile
import com.evrabex.app.domain.repository.OperationsRepository

class OperationsRepositoryImpl constructor(
    private val api: OperationsApiService,
) : OperationsRepository {

    override suspend fun getSupplier(organizationId: String, supplierId: String): Result<SupplierProfile> = fetch(
        failureLabel = "সাপ্লায়ারের তথ্য লোড হয়নি",
        request = { api.getSupplier(organizationId, supplierId) },
        map = { it.toDomain() },
    )

    /**
     * Only the name is trimmed. A non-blank optional field such as " a " is sent with its spaces
     * kept.
     */
    override suspend fun updateSupplier(
        organizationId: String,
        supplierId: String,
        name: String,
        phone: String?,
        email: String?,
        contactPerson: String?,
        address: String?,
        notes: String?,
    ): Result<SupplierProfile> {
        // A blank name fails here, before any request is made. A padded name like "  Rahim "
        // passes and is sent as "Rahim".
        if (name.isBlank()) return Result.failure(IllegalArgumentException("সাপ্লায়ারের নাম লাগবে"))

        // Blank optional fields are sent as null
        val request = UpdateSupplierRequestDto(
            name = name.trim(),
            phone = phone?.takeIf { it.isNotBlank() },
            email = email?.takeIf { it.isNotBlank() },
            contactPerson = contactPerson?.takeIf { it.isNotBlank() },
            address = address?.takeIf { it.isNotBlank() },
            notes = notes?.takeIf { it.isNotBlank() },
        )
        return fetch(
            failureLabel = "সাপ্লায়ার আপডেট হয়নি",
            request = { api.updateSupplier(organizationId, supplierId, request) },
            map = { it.toDomain() },
        )
    }

    /**
     * Archive and restore give back Result<Unit>, not an updated SupplierProfile, so a caller that
     * needs the new state must load it again.
     */
    override suspend fun archiveSupplier(organizationId: String, supplierId: String): Result<Unit> = perform(
        failureLabel = "সাপ্লায়ার আর্কাইভ হয়নি",
    ) { api.archiveSupplier(organizationId, supplierId) }

    override suspend fun restoreSupplier(organizationId: String, supplierId: String): Result<Unit> = perform(
        failureLabel = "সাপ্লায়ার ফেরত আনা যায়নি",
    ) { api.restoreSupplier(organizationId, supplierId) }
}
