/*
 * Wraps one optional business loan with a success flag; absent fields default to true and null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SingleLoanEnvelopeDto(
    val success: Boolean = true,
    val data: BusinessLoanDto? = null,
)
