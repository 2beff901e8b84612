/*
 * Organization record where status is plain text and roleName may be absent.
 */
package com.evrabex.app.domain.model

data class Organization(
    val id: String,
    val name: String,
    val slug: String,
    val status: String,
    val roleName: String? = null
)
