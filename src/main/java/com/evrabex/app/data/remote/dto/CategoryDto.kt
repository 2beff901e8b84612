package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

// ===========================================
// Category DTO
// Sync CategoryDto dari backend
// ===========================================

@Serializable
data class CategoryDto(
    val id: String = "",
    val organizationId: String = "",
    val name: String = "",
    val slug: String = "",
    val description: String? = null,
    val parentId: String? = null,
    val status: String = "ACTIVE",
    val createdAt: String? = null,
    val updatedAt: String? = null
)
