/*
 * Holds a checkout session decoded by kotlinx.serialization; any absent field takes its default,
 * for example amount 0.0 and currency BDT.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutSessionDto(
    val checkoutUrl: String = "",
    val sessionId: String? = null,
    val invoiceId: String? = null,
    val invoiceNumber: String? = null,
    @Serializable(with = LenientDoubleSerializer::class) val amount: Double = 0.0,
    val currency: String = "BDT"
)
