/*
 * Editable supplier fields held as plain strings, each empty by default.
 */
package com.evrabex.app.ui.supplier

data class SupplierEditForm(
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val contactPerson: String = "",
    val address: String = "",
    val notes: String = ""
)
