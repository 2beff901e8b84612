/*
 * Adapts a flow of category entity lists into domain categories by wrapping each downstream
 * collector in ObserveCategoriesCollector.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.CategoryEntity
import com.evrabex.app.domain.model.Category
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveCategoriesFlow(private val upstream: Flow<List<CategoryEntity>>) : Flow<List<Category>> {
    override suspend fun collect(collector: FlowCollector<List<Category>>) {
        upstream.collect(ObserveCategoriesCollector(collector))
    }
}
