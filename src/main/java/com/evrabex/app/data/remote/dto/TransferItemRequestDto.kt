package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/** Nested inventory item in a transfer payload. */
@Serializable
data class TransferItemRequestDto(
    val productId: String,
    val quantity: Double,
)
