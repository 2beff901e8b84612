/*
 * Room row for a category in an organization; parentId can point to another category, and syncedAt
 * defaults to the time the object is built.
 */
package com.evrabex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bs_categories")
data class CategoryEntity(
    @PrimaryKey val id: String,
    val organizationId: String,
    val name: String,
    val slug: String,
    val description: String?,
    val parentId: String?,
    val status: String,
    val createdAt: String?,
    val updatedAt: String?,
    val syncedAt: Long = System.currentTimeMillis(),
    val serverId: String? = null,
    val sortOrder: Int = 0,
    val isDeleted: Boolean = false
)
