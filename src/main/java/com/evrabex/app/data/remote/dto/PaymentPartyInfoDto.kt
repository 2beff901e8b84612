package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/** A light party reference on a payment. */
@Serializable
data class PaymentPartyInfoDto(
    val id: String,
    val name: String,
    val phone: String? = null
)
