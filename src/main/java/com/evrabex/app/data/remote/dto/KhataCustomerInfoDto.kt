/*
 * Serializable remote payload identifying a customer, with optional code.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * A missing customerCode decodes to null instead of failing.
 */
@Serializable
data class KhataCustomerInfoDto(
    val id: String,
    val name: String,
    val customerCode: String? = null,
)
