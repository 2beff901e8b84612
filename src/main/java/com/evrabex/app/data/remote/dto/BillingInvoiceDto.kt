/*
 * Holds one billing invoice as decoded from serialized data, with its amount read through
 * LenientDoubleSerializer rather than the default double decoding.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to empty strings, null, 0.0 or currency
 * "BDT" instead of failing.
 */
@Serializable
data class BillingInvoiceDto(
    val id: String = "",
    val invoiceNumber: String = "",
    val planCode: String? = null,
    val planName: String? = null,
    val billingCycle: String? = null,
    @Serializable(with = LenientDoubleSerializer::class)
    val amount: Double = 0.0,
    val currency: String = "BDT",
    val status: String = "",
    val paidAt: String? = null,
    val dueDate: String? = null,
    val provider: String? = null,
    val transactionId: String? = null,
    val createdAt: String? = null,
)
