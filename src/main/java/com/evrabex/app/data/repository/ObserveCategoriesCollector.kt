/*
 * Turns each emitted list of category entities into domain categories and passes the result to the
 * wrapped collector. Client-created entries that clash with a server entry are removed before
 * mapping.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.CategoryEntity
import com.evrabex.app.domain.model.Category
import kotlinx.coroutines.flow.FlowCollector

class ObserveCategoriesCollector(private val collector: FlowCollector<List<Category>>) : FlowCollector<List<CategoryEntity>> {
    override suspend fun emit(value: List<CategoryEntity>) {
        // Deduplication logic: client-created categories are dropped when a server category has the same slug or name
        val serverSlugs = value.filter { !it.id.startsWith("cat_client_") }.map { it.slug }.toSet()
        val serverNames = value.filter { !it.id.startsWith("cat_client_") }.map { it.name.trim().lowercase() }.toSet()

        // Server entries always pass. A client entry must match neither set, so a client " Drinks
        // " is dropped when a server "drinks" exists. Two client entries that only match each
        // other both stay.
        val uniqueCategories = value.filter { cat ->
            if (!cat.id.startsWith("cat_client_")) return@filter true
            val isDuplicateSlug = serverSlugs.contains(cat.slug)
            val isDuplicateName = serverNames.contains(cat.name.trim().lowercase())
            !isDuplicateSlug && !isDuplicateName
        }
        
        val domainList = uniqueCategories.map { entity ->
            Category(
                id = entity.id,
                organizationId = entity.organizationId,
                name = entity.name,
                slug = entity.slug,
                description = entity.description,
                parentId = entity.parentId,
                status = entity.status
            )
        }
        // One list is emitted per upstream emission, in input order. An empty input emits an empty
        // list.
        collector.emit(domainList)
    }
}
