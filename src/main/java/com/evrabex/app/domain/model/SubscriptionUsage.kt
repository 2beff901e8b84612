package com.evrabex.app.domain.model

/** Subscription usage counts with their optional limits. */
data class SubscriptionUsage(
    val branchCount: Int,
    val maxBranches: Int?,
    val staffCount: Int,
    val maxStaff: Int?,
    val productCount: Int,
    val maxProducts: Int?
)
