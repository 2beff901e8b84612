package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/** Paged response envelope for payments. */
@Serializable
data class PaymentsPageDto(
    val data: List<PaymentDto> = emptyList(),
    val meta: PageMetaDto? = null
)
