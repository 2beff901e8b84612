/*
 * Immutable journal screen state: loaded entries, loading and reversal flags, the entry chosen for
 * reversal, and messages.
 */
package com.evrabex.app.ui.journal

import com.evrabex.app.domain.model.JournalEntry

data class JournalUiState(
    val isLoading: Boolean = false,
    val entries: List<JournalEntry> = emptyList(),
    val errorMessage: String? = null,
    val reverseTarget: JournalEntry? = null,
    val isReversing: Boolean = false,
    val message: String? = null
)
