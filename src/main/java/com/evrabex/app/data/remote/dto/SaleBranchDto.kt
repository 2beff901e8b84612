/*
 * Serializable sale branch where id and name are required on decode, while code may be absent and
 * becomes null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaleBranchDto(
    val id: String,
    val name: String,
    val code: String? = null
)
