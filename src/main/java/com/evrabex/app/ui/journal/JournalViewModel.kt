/*
 * Keeps the journal screen's state in one StateFlow and loads the active organization's entries
 * from the finance repository when created and when asked again. Reversing an entry takes two
 * steps: requestReverse stores a target entry in state, then confirmReverse sends it with a reason
 * to the operations repository and reloads the list on success. dismissReverse clears the target.
 * A message stays in state until consumeMessage clears it. Without an operations repository, the
 * reversal calls do nothing.
 */
package com.evrabex.app.ui.journal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.JournalEntry
import com.evrabex.app.domain.repository.FinanceRepository
import com.evrabex.app.domain.repository.OperationsRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ledger দেখার ভিউ মডেল। যেখানে [OperationsRepository] দেওয়া হয়, রিভার্স করা যায়;
 * না হলে শুধু দেখা যায়।
 */
class JournalViewModel(
    private val financeRepository: FinanceRepository,
    private val secureStorage: SecureStorage,
    private val operationsRepository: OperationsRepository? = null,
) : ViewModel() {

    private val _uiState = MutableStateFlow(JournalUiState())
    val uiState: StateFlow<JournalUiState> = _uiState.asStateFlow()

    val canReverse: Boolean get() = operationsRepository != null

    init {
        loadEntries()
    }

    fun loadEntries() {
        // With no active organization, this returns before touching state, so the entries and
        // flags stay as they were.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            // Clears any earlier errorMessage so a stale error is not shown while a retry is
            // loading.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            financeRepository.getJournalEntries(orgId)
                .onSuccess { entries ->
                    _uiState.update { it.copy(isLoading = false, entries = entries) }
                }
                .onFailure { throwable ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = throwable.message) }
                }
        }
    }

    /** শুধু একসার (POSTED) এন্ট্রিই রিভার্স করা যায়। */
    fun isReversible(entry: JournalEntry): Boolean =
        canReverse && entry.status.equals("POSTED", ignoreCase = true)

    fun requestReverse(entry: JournalEntry) {
        // The target is set only for entries that pass isReversible, so the confirm step never
        // sees a non-POSTED entry.
        if (!isReversible(entry)) return
        _uiState.update { it.copy(reverseTarget = entry) }
    }

    fun dismissReverse() {
        _uiState.update { it.copy(reverseTarget = null) }
    }

    fun confirmReverse(reason: String) {
        val ops = operationsRepository ?: return
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // The target comes from the current state, so nothing is sent if dismissReverse cleared it
        // first.
        val target = _uiState.value.reverseTarget ?: return
        _uiState.update { it.copy(isReversing = true) }
        viewModelScope.launch {
            ops.reverseJournalEntry(orgId, target.id, reason)
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isReversing = false,
                            reverseTarget = null,
                            message = "${target.entryNumber} \u09b0\u09bf\u09ad\u09be\u09b0\u09cd\u09b8 \u09b9\u09af\u09bc\u09c7\u099b\u09c7",
                        )
                    }
                    // Reloading shows the entry's new status, and loadEntries starts its own
                    // coroutine for this.
                    loadEntries()
                }
                .onFailure { throwable ->
                    _uiState.update {
                        // A failure also clears the target, which ends the reversal step, and
                        // reports the error through message rather than errorMessage.
                        it.copy(isReversing = false, reverseTarget = null, message = throwable.message)
                    }
                }
        }
    }

    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }

    class Factory(
        private val financeRepository: FinanceRepository,
        private val secureStorage: SecureStorage,
        private val operationsRepository: OperationsRepository? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is not checked, so this returns a JournalViewModel whatever class is
            // asked for.
            return JournalViewModel(financeRepository, secureStorage, operationsRepository) as T
        }
    }
}
