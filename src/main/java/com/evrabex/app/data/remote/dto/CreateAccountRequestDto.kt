/*
 * Four required strings: none has a default, so kotlinx.serialization decoding throws if any is
 * missing.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateAccountRequestDto(
    val code: String,
    val name: String,
    val type: String,
    val category: String
)
