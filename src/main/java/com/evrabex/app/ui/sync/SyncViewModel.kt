/*
 * Runs the sync screen for the organization id kept in secure storage. Repository flows for sync
 * status and queued operations become state flows. A separate mutable state tracks progress and
 * messages for manual syncs. triggerSyncNow checks the organization, marks syncing, calls the
 * repository and records an info or error message. retryQueueItem asks the repository to retry one
 * operation and then starts that same sync.
 */
package com.evrabex.app.ui.sync

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.SyncQueueItem
import com.evrabex.app.domain.model.SyncStatus
import com.evrabex.app.domain.repository.SyncRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SyncViewModel(
    private val syncRepository: SyncRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    private val _uiState = MutableStateFlow(SyncUiState())
    val uiState: StateFlow<SyncUiState> = _uiState.asStateFlow()

    /**
     * This getter reads from storage on every access, and it is blank when no organization is
     * stored.
     */
    private val activeOrgId: String
        get() = secureStorage.getActiveOrganizationId().orEmpty()

    /**
     * activeOrgId is read only once, when the ViewModel is built, so this flow stays tied to that
     * organization. WhileSubscribed(5_000) keeps the upstream running for five seconds after the
     * last collector leaves.
     */
    val syncStatus: StateFlow<SyncStatus> =
        syncRepository.observeSyncStatus(activeOrgId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SyncStatus())

    val queueItems: StateFlow<List<SyncQueueItem>> =
        syncRepository.observeQueue(activeOrgId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun triggerSyncNow() {
        val orgId = activeOrgId
        // With no organization, only errorMessage is set. No coroutine starts, and isSyncing keeps
        // its current value.
        if (orgId.isBlank()) {
            _uiState.value = _uiState.value.copy(
                errorMessage = "No active organization"
            )
            return
        }

        viewModelScope.launch {
            // Both messages are cleared first, so an earlier sync's result is not shown while this
            // one runs.
            _uiState.value = _uiState.value.copy(
                isSyncing = true,
                errorMessage = null,
                infoMessage = null
            )

            // On success errorMessage stays null, and on failure infoMessage stays null, so at
            // most one message is shown.
            syncRepository.syncNow(orgId)
                .onSuccess {
                    _uiState.value = _uiState.value.copy(
                        isSyncing = false,
                        infoMessage = "Sync completed successfully"
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        isSyncing = false,
                        errorMessage = error.localizedMessage ?: "Sync failed"
                    )
                }
        }
    }

    fun retryQueueItem(operationId: String) {
        viewModelScope.launch {
            // The retry call finishes before triggerSyncNow starts its own coroutine for the sync.
            syncRepository.retryOperation(operationId)
            triggerSyncNow()
        }
    }

    fun clearMessages() {
        _uiState.value = _uiState.value.copy(errorMessage = null, infoMessage = null)
    }

    class Factory(
        private val syncRepository: SyncRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The factory builds a SyncViewModel whatever class is asked for, and the cast is not
            // checked.
            return SyncViewModel(syncRepository, secureStorage) as T
        }
    }
}
