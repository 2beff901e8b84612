/*
 * Room row for an organization's customer, optionally tied to a branch. Money amounts are stored
 * as Double, server timestamps stay as strings, and syncedAt is local epoch milliseconds.
 */
package com.evrabex.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bs_customers")
data class CustomerEntity(
    @PrimaryKey val id: String,
    val organizationId: String,
    val branchId: String?,
    val customerCode: String,
    val name: String,
    val avatar: String?,
    val phone: String?,
    val alternatePhone: String?,
    val email: String?,
    val address: String?,
    val openingBalance: Double,
    val creditLimit: Double,
    val notes: String?,
    val status: String,
    val createdAt: String?,
    val updatedAt: String?,
    val syncedAt: Long = System.currentTimeMillis(),
    val serverId: String? = null,
    val isDeleted: Boolean = false
)
