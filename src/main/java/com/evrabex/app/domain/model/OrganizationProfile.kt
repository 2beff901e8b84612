/*
 * Like Organization, but slug and status may be null and no role is kept.
 */
package com.evrabex.app.domain.model

data class OrganizationProfile(
    val id: String,
    val name: String,
    val slug: String?,
    val status: String?
)
