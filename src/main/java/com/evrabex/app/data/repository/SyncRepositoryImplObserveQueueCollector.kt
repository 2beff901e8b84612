package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.SyncQueueEntity
import com.evrabex.app.domain.model.SyncQueueItem

import kotlinx.coroutines.flow.FlowCollector

class SyncRepositoryImplObserveQueueCollector(
    private val repository: SyncRepositoryImpl,
    private val collector: FlowCollector<List<SyncQueueItem>>
) : FlowCollector<List<SyncQueueEntity>> {
    /**
     * Maps each emitted list whole, keeping element order.
     */
    override suspend fun emit(value: List<SyncQueueEntity>) {
        collector.emit(value.map(repository::toDomain))
    }
}
