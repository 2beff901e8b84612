/*
 * Links a userId to an organizationId with name, email and role name.
 */
package com.evrabex.app.domain.model

data class Member(
    val id: String,
    val organizationId: String,
    val userId: String,
    val name: String,
    val email: String,
    val roleName: String,
)
