/*
 * Holds one optional reason string; an absent field decodes to null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SyncConflictDetailsDto(
    val reason: String? = null,
)
