/*
 * Serializable branch update body: name, code, address and phone are all nullable and default to
 * null when left unset.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateBranchRequestDto(
    val name: String? = null,
    val code: String? = null,
    val address: String? = null,
    val phone: String? = null,
)
