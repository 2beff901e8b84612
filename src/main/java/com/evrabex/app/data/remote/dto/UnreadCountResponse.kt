/*
 * Holds an unread count, which is zero when the key is absent.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UnreadCountResponse(
    val count: Int = 0,
)
