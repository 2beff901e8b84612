package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/** Minimal customer object embedded inside a sale response */
@Serializable
data class SaleCustomerDto(
    val id: String,
    val name: String,
    val phone: String? = null,
    val customerCode: String? = null,
)
