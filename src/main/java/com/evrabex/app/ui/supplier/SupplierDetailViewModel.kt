/*
 * Backs a supplier detail screen. It loads one supplier, with its khata and purchases, for the
 * active organization. It lets the user edit the supplier's fields through a draft form, and
 * archive or restore the supplier. All screen state is one SupplierDetailUiState held in a
 * MutableStateFlow, and each action replaces it with a modified copy. Every repository call first
 * reads the organization id from SecureStorage and returns silently if none is stored. Each
 * onSuccess or onFailure branch resets the loading or saving flag and writes its text into the
 * state.
 */
package com.evrabex.app.ui.supplier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.repository.OperationsRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SupplierDetailViewModel(
    private val supplierId: String,
    private val operationsRepository: OperationsRepository,
    private val secureStorage: SecureStorage,
) : ViewModel() {
    /**
     * Only this class writes the state, and the screen sees it read-only through uiState.
     */
    private val _uiState = MutableStateFlow(SupplierDetailUiState())
    val uiState: StateFlow<SupplierDetailUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Returning here happens before isLoading is set, so with no active organization the state
        // is left exactly as it was.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            // Khata and purchases load in parallel while the supplier itself is fetched.
            val khataDeferred = async { operationsRepository.getSupplierKhata(orgId, supplierId) }
            val purchasesDeferred = async { operationsRepository.getSupplierPurchases(orgId, supplierId) }
            // Only the supplier fetch decides success. A failed khata call becomes null and a
            // failed purchases call becomes an empty list, so the supplier still shows. On
            // supplier failure the two async results are never read.
            operationsRepository.getSupplier(orgId, supplierId).onSuccess { supplier ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        supplier = supplier,
                        khata = khataDeferred.await().getOrNull(),
                        purchases = purchasesDeferred.await().getOrDefault(emptyList()),
                    )
                }
            }.onFailure { throwable ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = throwable.message,
                    )
                }
            }
        }
    }

    fun startEditing() {
        // Editing cannot start before a supplier is loaded. Its nullable fields become empty
        // strings, so every form field holds text.
        val supplier = _uiState.value.supplier ?: return
        _uiState.update {
            it.copy(
                editForm = SupplierEditForm(
                    name = supplier.name,
                    phone = supplier.phone.orEmpty(),
                    email = supplier.email.orEmpty(),
                    contactPerson = supplier.contactPerson.orEmpty(),
                    address = supplier.address.orEmpty(),
                    notes = supplier.notes.orEmpty(),
                ),
            )
        }
    }

    fun onEditFormChange(form: SupplierEditForm) {
        _uiState.update { it.copy(editForm = form) }
    }

    fun cancelEditing() {
        _uiState.update { it.copy(editForm = null) }
    }

    fun saveEdits() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        // A null editForm means no edit is in progress, so there is nothing to save.
        val form = _uiState.value.editForm ?: return
        _uiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            operationsRepository.updateSupplier(
                orgId,
                supplierId,
                form.name,
                form.phone,
                form.email,
                form.contactPerson,
                form.address,
                form.notes,
            ).onSuccess { updatedSupplier ->
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        supplier = updatedSupplier,
                        editForm = null,
                        message = "সাপ্লায়ারের তথ্য সংরক্ষণ হয়েছে",
                    )
                }
            }.onFailure { throwable ->
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        message = throwable.message,
                    )
                }
            }
        }
    }

    fun showArchiveDialog() {
        _uiState.update { it.copy(isArchiveDialogVisible = true) }
    }

    fun dismissArchiveDialog() {
        _uiState.update { it.copy(isArchiveDialogVisible = false) }
    }

    fun toggleArchive() {
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        val supplier = _uiState.value.supplier ?: return
        _uiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            // The branch uses the supplier captured before launch. For example, if isArchived is
            // true, restoreSupplier runs and the message below reports reactivation, based on that
            // same snapshot.
            val result = if (supplier.isArchived) {
                operationsRepository.restoreSupplier(orgId, supplierId)
            } else {
                operationsRepository.archiveSupplier(orgId, supplierId)
            }
            result.onSuccess {
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        isArchiveDialogVisible = false,
                        message = if (supplier.isArchived) "সাপ্লায়ার আবার সক্রিয় হয়েছে" else "সাপ্লায়ার আর্কাইভ হয়েছে",
                    )
                }
                // The success value is not used. Instead, load fetches the supplier again so
                // isArchived and the lists match the server; this sets isLoading and clears
                // errorMessage.
                load()
            }.onFailure { throwable ->
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        isArchiveDialogVisible = false,
                        message = throwable.message,
                    )
                }
            }
        }
    }

    /**
     * Until this is called, the same message text stays in the state for every collector.
     */
    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }

    class Factory(
        private val supplierId: String,
        private val operationsRepository: OperationsRepository,
        private val secureStorage: SecureStorage,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create always builds a SupplierDetailViewModel, whatever
         * modelClass is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SupplierDetailViewModel(
                supplierId = supplierId,
                operationsRepository = operationsRepository,
                secureStorage = secureStorage,
            ) as T
        }
    }
}
