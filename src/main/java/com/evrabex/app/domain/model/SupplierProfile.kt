/*
 * Supplier view with an optional code, contact fields and a status string from which its archived
 * state is derived.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class SupplierProfile(
    val id: String,
    val name: String,
    val supplierCode: String?,
    val phone: String?,
    val email: String?,
    val contactPerson: String?,
    val address: String?,
    val notes: String?,
    val openingBalance: BigDecimal,
    val status: String,
) {
    /**
     * Ignores case, so "archived" gives true; any other status gives false.
     */
    val isArchived: Boolean get() = status.equals("ARCHIVED", ignoreCase = true)
}
