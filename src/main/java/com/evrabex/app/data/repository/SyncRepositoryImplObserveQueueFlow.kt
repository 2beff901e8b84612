/*
 * Presents a flow of queue entity lists as a flow of domain queue items. Nothing runs until
 * collection, and each collect call subscribes once to the underlying flow through a new mapping
 * collector.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.local.entity.SyncQueueEntity
import com.evrabex.app.domain.model.SyncQueueItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncRepositoryImplObserveQueueFlow(
    private val flow: Flow<List<SyncQueueEntity>>,
    private val repository: SyncRepositoryImpl
) : Flow<List<SyncQueueItem>> {
    override suspend fun collect(collector: FlowCollector<List<SyncQueueItem>>) {
        flow.collect(SyncRepositoryImplObserveQueueCollector(repository, collector))
    }
}
