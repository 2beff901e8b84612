/*
 * Category record within an organization, with a slug, a status and an optional parent category
 * id.
 */
package com.evrabex.app.domain.model

data class Category(
    val id: String,
    val organizationId: String,
    val name: String,
    val slug: String,
    val description: String?,
    val parentId: String?,
    val status: String,
)
