package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.AddMemberRequestDto
import com.evrabex.app.data.remote.dto.UpdateOrganizationRequestDto
import com.evrabex.app.domain.model.OrganizationProfile
import com.evrabex.app.domain.model.RoleItem
import com.evrabex.app.domain.repository.OperationsRepository

class OperationsRepositoryImpl(
    private val api: OperationsApiService,
) : OperationsRepository {

    override suspend fun getOrganization(organizationId: String): Result<OrganizationProfile> {
        return fetch("প্রতিষ্ঠানের তথ্য লোড হয়নি", { api.getOrganization(organizationId) }) { it.toDomain() }
    }

    override suspend fun renameOrganization(organizationId: String, name: String): Result<OrganizationProfile> {
        // Validation runs on the trimmed name, so "  Acme  " is sent as "Acme". Whitespace-only or
        // over-100-character input fails here without any network call.
        val trimmed = name.trim()
        if (trimmed.isBlank() || trimmed.length > 100) {
            return Result.failure(IllegalArgumentException("প্রতিষ্ঠানের নাম ১ থেকে ১০০ অক্ষরের মধ্যে দিন"))
        }
        return fetch("প্রতিষ্ঠানের নাম বদলানো যায়নি", {
            api.updateOrganization(organizationId, UpdateOrganizationRequestDto(name = trimmed))
        }) { it.toDomain() }
    }

    override suspend fun getRoles(organizationId: String): Result<List<RoleItem>> {
        return fetch("রোল লোড হয়নি", { api.getRoles(organizationId) }, { list ->
            list.map { RoleItem(it.id, it.name, it.description, it.isSystem) }
        })
    }

    override suspend fun addMember(organizationId: String, email: String, name: String?, roleId: String): Result<Unit> {
        val trimmed = email.trim()
        if (!trimmed.contains('@') || trimmed.length < 5) {
            return Result.failure(IllegalArgumentException("সঠিক ইমেইল লিখুন"))
        }
        if (roleId.isBlank()) {
            return Result.failure(IllegalArgumentException("একটি রোল বেছে নিন"))
        }
        // A blank or whitespace-only name is sent as null rather than as an empty string.
        return perform("সদস্য যোগ হয়নি") {
            api.addMember(
                organizationId = organizationId,
                request = AddMemberRequestDto(
                    email = trimmed,
                    name = name?.takeIf { it.isNotBlank() },
                    roleId = roleId,
                ),
            )
        }
    }

}
