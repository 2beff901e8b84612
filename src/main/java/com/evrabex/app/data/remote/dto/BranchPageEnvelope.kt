package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

// ---------------- Envelopes ----------------

@Serializable
data class BranchPageEnvelope(
    val success: Boolean? = true,
    val data: List<BranchDto> = emptyList(),
    val meta: PageMetaDto? = null
)
