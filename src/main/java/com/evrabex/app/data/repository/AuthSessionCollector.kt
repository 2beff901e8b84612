package com.evrabex.app.data.repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * Clears the session for every session-revoked event.
 */
internal class AuthSessionCollector(
    private val repository: AuthRepositoryImpl
) : FlowCollector<Unit> {
    /**
     * The Unit value carries nothing; each event clears the session.
     */
    override suspend fun emit(value: Unit) {
        repository.clearSession()
    }
}
