/*
 * State for the sync screen: a running flag plus optional error and info text.
 */
package com.evrabex.app.ui.sync

data class SyncUiState(
    val isSyncing: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null
)
