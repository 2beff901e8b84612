/*
 * One loan payment; every key is optional, with amount defaulting to 0.0 and the texts to empty.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoanPaymentDto(
    val id: String = "",
    val amount: Double = 0.0,
    val paidAt: String = "",
    val method: String = "",
    val note: String? = null,
)
