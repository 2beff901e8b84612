/*
 * An immutable customer record tied to an organization and, when branchId is set, to a branch,
 * with optional contact fields and Double balances.
 */
package com.evrabex.app.domain.model

data class Customer(
    val id: String,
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
    val status: String
)
