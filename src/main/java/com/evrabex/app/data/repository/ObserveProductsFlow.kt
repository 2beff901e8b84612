/*
 * Wraps an entity-list flow as a domain product flow. Each collect call collects upstream afresh
 * through a deduplicating, mapping collector.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.ProductEntity
import com.evrabex.app.domain.model.Product
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveProductsFlow(private val upstream: Flow<List<ProductEntity>>) : Flow<List<Product>> {
    override suspend fun collect(collector: FlowCollector<List<Product>>) {
        upstream.collect(ObserveProductsCollector(collector))
    }
}
