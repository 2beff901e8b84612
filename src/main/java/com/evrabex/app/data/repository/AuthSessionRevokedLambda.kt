/*
 * Feeds each session-revoked event to AuthSessionCollector, which clears the session.
 */
package com.evrabex.app.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

internal class AuthSessionRevokedLambda(
    private val sessionRevokedEvents: SharedFlow<Unit>,
    private val repository: AuthRepositoryImpl
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // SharedFlow never completes, so this suspends until cancelled.
        sessionRevokedEvents.collect(AuthSessionCollector(repository))
    }
}
