/*
 * Wraps a customer entity flow so that each collect call collects upstream through a new
 * ObserveCustomersCollector, which sends deduplicated domain customers downstream.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.CustomerEntity
import com.evrabex.app.domain.model.Customer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveCustomersFlow(private val upstream: Flow<List<CustomerEntity>>) : Flow<List<Customer>> {
    override suspend fun collect(collector: FlowCollector<List<Customer>>) {
        upstream.collect(ObserveCustomersCollector(collector))
    }
}
