/*
 * Serializable checkout request for an invoice; both redirect URLs are optional and default to
 * null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceCheckoutRequestDto(
    val successUrl: String? = null,
    val cancelUrl: String? = null
)
