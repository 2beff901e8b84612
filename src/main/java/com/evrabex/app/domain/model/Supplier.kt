/*
 * Immutable supplier record tied to an organization, with optional contact fields, a BigDecimal
 * opening balance and a free-form status string.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class Supplier(
    val id: String,
    val organizationId: String,
    val name: String,
    val phone: String?,
    val email: String?,
    val contactPerson: String?,
    val address: String?,
    val openingBalance: BigDecimal,
    val notes: String?,
    val status: String
)
