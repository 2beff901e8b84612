/*
 * Keeps the point-of-sale screen state in one PosUiState flow, which every cart, branch, customer
 * and checkout action rewrites through copy-on-update, so the UI observes only uiState and the two
 * list flows. Product results switch to the repository's product stream whenever the search query
 * changes; customers come from one stream opened at construction. Construction starts branch and
 * inventory loading, both skipped while no active organization id is stored. Checkout checks a
 * snapshot of the state, then submits in a coroutine with an idempotency key that is reused for
 * retries of an unchanged cart.
 */
package com.evrabex.app.ui.pos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.Branch
import com.evrabex.app.domain.model.CartItem
import com.evrabex.app.domain.model.Customer
import com.evrabex.app.domain.model.PaymentOption
import com.evrabex.app.domain.model.PosCart
import com.evrabex.app.domain.model.Product
import com.evrabex.app.domain.repository.MasterDataRepository
import com.evrabex.app.domain.repository.SalesRepository
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the POS screen: product and customer streams, cart editing and checkout.
 */
class PosViewModel(
    private val masterDataRepository: MasterDataRepository,
    private val salesRepository: SalesRepository,
    private val secureStorage: SecureStorage
) : ViewModel() {

    /**
     * Single source of truth for the screen; each mutator below replaces it through update with a
     * copied state rather than changing fields in place.
     */
    private val _uiState = MutableStateFlow(PosUiState())
    val uiState: StateFlow<PosUiState> = _uiState.asStateFlow()

    // The cart last sent with the active idempotency key, or null before any submission.
    private var lastSubmittedCart: PosCart? = null

    /**
     * Starts empty, so the first product stream is requested with an empty query.
     */
    private val _productSearchQuery = MutableStateFlow("")
    val productSearchQuery: StateFlow<String> = _productSearchQuery.asStateFlow()

    /**
     * flatMapLatest cancels the previous query's product stream when a new query arrives, so only
     * results for the latest text are emitted.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val availableProducts: StateFlow<List<Product>> = _productSearchQuery
        .flatMapLatest { query ->
            val orgId = getActiveOrgId()
            // The organization id is read again on each query change, so a later stored id is
            // picked up at the next keystroke.
            if (orgId.isBlank()) {
                flowOf(emptyList())
            } else {
                masterDataRepository.observeProducts(orgId, query)
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * The organization id is read once, while the ViewModel is being built; if none is stored, the
     * stream is opened with an empty id.
     */
    val availableCustomers: StateFlow<List<Customer>> = masterDataRepository
        .observeCustomers(getActiveOrgId())
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Both loaders return at once without a stored organization, leaving the placeholder-free
     * default state.
     */
    init {
        loadBranches()
        loadInventoryStock()
    }

    private fun getActiveOrgId(): String {
        // Missing ids become an empty string, which callers treat as "no organization" through
        // isBlank.
        return secureStorage.getActiveOrganizationId() ?: ""
    }

    fun loadInventoryStock() {
        val orgId = getActiveOrgId()
        if (orgId.isBlank()) return
        viewModelScope.launch {
            // Failures are ignored, so the previous stockMap (initially whatever PosUiState
            // defaults to) stays in place.
            val result = masterDataRepository.getInventory(orgId)
            result.onSuccess { inventoryList ->
                val stockMap = inventoryList.associate { it.productId to it.quantity }
                // associate keeps the last entry for a repeated productId, e.g. two rows for P1
                // with 3 and 5 leave P1 mapped to 5.
                _uiState.update { it.copy(stockMap = stockMap) }
            }
        }
    }

    fun createCustomerAndSelect(name: String, phone: String?, creditLimit: Double = 0.0) {
        val orgId = getActiveOrgId()
        // A blank name or missing organization drops the request without any error in the UI
        // state.
        if (orgId.isBlank() || name.isBlank()) return

        viewModelScope.launch {
            val result = masterDataRepository.createCustomer(
                organizationId = orgId,
                name = name,
                phone = phone?.takeIf { it.isNotBlank() },
                creditLimit = creditLimit
            )
            // On success the new customer is attached to the cart; on failure nothing changes.
            result.onSuccess { newCustomer ->
                selectCustomer(newCustomer)
            }
        }
    }

    fun onProductSearchQueryChanged(newQuery: String) {
        _productSearchQuery.value = newQuery
    }

    /**
     * Loads the organization's branches from the sales repository.
     * Until they arrive, or if none are returned, a local "Main Branch" fallback stays selected.
     */
    fun loadBranches() {
        val orgId = getActiveOrgId()
        if (orgId.isBlank()) return

        // Initial placeholder fallback
        val placeholderBranch = Branch(
            id = "main_branch",
            organizationId = orgId,
            name = "Main Branch (Main Branch)",
            code = "MAIN",
            isDefault = true
        )

        // The placeholder is only installed when nothing is selected yet, so reloading does not
        // override a branch the user already chose.
        if (_uiState.value.selectedBranch == null) {
            _uiState.update {
                it.copy(
                    branches = listOf(placeholderBranch),
                    selectedBranch = placeholderBranch
                )
            }
        }

        viewModelScope.launch {
            val result = salesRepository.getBranches(orgId)
            // An empty list or a failed call keeps the current branches and selection.
            result.onSuccess { branches ->
                if (branches.isNotEmpty()) {
                    _uiState.update {
                        // Prefers the branch flagged as default, else the first one, e.g. [B1,
                        // B2(default)] selects B2 and [B1, B2] selects B1.
                        val selected = branches.find { branch -> branch.isDefault }
                            ?: branches.firstOrNull()
                            ?: placeholderBranch
                        it.copy(
                            branches = branches,
                            selectedBranch = selected
                        )
                    }
                }
            }
        }
    }

    fun selectBranch(branch: Branch) {
        _uiState.update { it.copy(selectedBranch = branch) }
    }

    fun selectCustomer(customer: Customer?) {
        _uiState.update { currentState ->
            currentState.copy(
                cart = currentState.cart.copy(selectedCustomer = customer)
            )
        }
    }

    /**
     * Adds product to active cart or increments quantity if already present.
     */
    fun addProductToCart(product: Product) {
        // Repeat taps on the same product merge into one line, e.g. cart [A×2] plus A gives [A×3],
        // while plus B gives [A×3, B×1].
        _uiState.update { currentState ->
            val existingCartItemIndex = currentState.cart.items.indexOfFirst {
                it.product.id == product.id
            }

            val updatedItems = if (existingCartItemIndex >= 0) {
                // Increment count
                currentState.cart.items.mapIndexed { index, item ->
                    if (index == existingCartItemIndex) {
                        item.copy(quantity = item.quantity + 1)
                    } else item
                }
            } else {
                // Add as new entry
                currentState.cart.items + CartItem(
                    product = product,
                    quantity = 1,
                    unitPrice = BigDecimal.valueOf(product.sellingPrice),
                    taxRate = BigDecimal.valueOf(product.taxRate)
                )
            }

            currentState.copy(cart = currentState.cart.copy(items = updatedItems))
        }
    }

    /**
     * Directly sets item quantity or removes it when quantity <= 0.
     */
    fun updateItemQuantity(productId: String, newQuantity: Int) {
        _uiState.update { currentState ->
            val updatedItems = if (newQuantity <= 0) {
                currentState.cart.items.filterNot { it.product.id == productId }
            } else {
                currentState.cart.items.map { item ->
                    if (item.product.id == productId) item.copy(quantity = newQuantity) else item
                }
            }

            currentState.copy(cart = currentState.cart.copy(items = updatedItems))
        }
    }

    fun removeItemFromCart(productId: String) {
        // Removal is expressed as quantity 0 so both paths share the filtering branch.
        updateItemQuantity(productId, 0)
    }

    fun setPaymentOption(option: PaymentOption) {
        _uiState.update { currentState ->
            currentState.copy(
                cart = currentState.cart.copy(
                    paymentOption = option,
                    // Reset custom paid amount when switching payment methods
                    customPaidAmount = if (option == PaymentOption.CREDIT) BigDecimal.ZERO else null
                )
            )
        }
    }

    fun setCustomPaidAmount(amount: BigDecimal?) {
        _uiState.update { currentState ->
            currentState.copy(
                cart = currentState.cart.copy(customPaidAmount = amount)
            )
        }
    }

    fun updateItemPrice(productId: String, newPrice: BigDecimal) {
        _uiState.update { currentState ->
            val updatedItems = currentState.cart.items.map { item ->
                if (item.product.id == productId) {
                    // Negative prices are clamped, e.g. -5 becomes 0; other lines keep their
                    // price.
                    item.copy(unitPrice = newPrice.coerceAtLeast(BigDecimal.ZERO))
                } else item
            }
            currentState.copy(cart = currentState.cart.copy(items = updatedItems))
        }
    }

    fun setOverallTax(tax: BigDecimal) {
        // Stored as given, with no range check here.
        _uiState.update { it.copy(cart = it.cart.copy(overallTax = tax)) }
    }

    fun setOverallDiscount(discount: BigDecimal) {
        _uiState.update { it.copy(cart = it.cart.copy(overallDiscount = discount)) }
    }

    fun setNote(note: String?) {
        _uiState.update { it.copy(cart = it.cart.copy(note = note)) }
    }

    /**
     * Submits the cart as a sale, guarding against double submission and reporting failures.
     */
    fun submitCheckout() {
        // Validation works on this snapshot, and the same cart value is what gets submitted and
        // remembered.
        val currentState = _uiState.value
        val orgId = getActiveOrgId()

        // Fast validation
        if (currentState.isSubmitting) return
        if (currentState.cart.items.isEmpty()) {
            _uiState.update { it.copy(submissionError = "Cart is empty") }
            return
        }
        val branch = currentState.selectedBranch
        if (branch == null) {
            _uiState.update { it.copy(submissionError = "No branch selected for sale") }
            return
        }

        val currentCart = currentState.cart
        // A sale with an outstanding due amount requires a customer
        if (currentCart.dueAmount > BigDecimal.ZERO && currentCart.selectedCustomer == null) {
            _uiState.update { it.copy(submissionError = "বাকি/ক্রেডিট বিক্রির জন্য কাস্টমার সিলেক্ট করা আবশ্যক") }
            return
        }

        viewModelScope.launch {
            // Clearing the error here lets the UI show progress instead of a stale message.
            _uiState.update { it.copy(isSubmitting = true, submissionError = null) }

            // The key is replaced on success, on clearCart, or when the cart differs from the one
            // last sent with it, so retrying after a failure resends the same key only for the same cart.
            val idempotencyKey = if (lastSubmittedCart != null && lastSubmittedCart != currentCart) {
                UUID.randomUUID().toString().also { newKey ->
                    _uiState.update { it.copy(activeIdempotencyKey = newKey) }
                }
            } else {
                // On the first submission, or when the cart is unchanged, the key already held in
                // the state is used.
                currentState.activeIdempotencyKey
            }
            // Recorded before the call, so a failed attempt still counts as the cart last sent
            // with this key.
            lastSubmittedCart = currentCart

            val result = salesRepository.submitSale(
                organizationId = orgId,
                branchId = branch.id,
                cart = currentCart,
                idempotencyKey = idempotencyKey
            )

            result.onSuccess { completedSale ->
                _uiState.update {
                    // Success empties the cart, keeps the sale for the UI to consume and prepares
                    // a fresh key for the next sale.
                    it.copy(
                        cart = PosCart(),
                        isSubmitting = false,
                        submissionError = null,
                        completedSale = completedSale,
                        activeIdempotencyKey = UUID.randomUUID().toString()
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        submissionError = err.localizedMessage ?: "Sale submission failed. Please retry."
                    )
                }
            }
        }
    }

    /**
     * Clears the completed sale once the UI has handled it.
     */
    fun clearCompletedSale() {
        // Leaves the cart and key untouched; only the completed sale is cleared.
        _uiState.update { it.copy(completedSale = null) }
    }

    /**
     * Resets the current POS cart without submitting.
     */
    fun clearCart() {
        // A fresh key means the next submission is treated as a new sale; lastSubmittedCart is not
        // touched here.
        _uiState.update { it.copy(cart = PosCart(), submissionError = null, activeIdempotencyKey = UUID.randomUUID().toString()) }
    }

    /**
     * Factory supplying the ViewModel's dependencies.
     */
    class Factory(
        private val masterDataRepository: MasterDataRepository,
        private val salesRepository: SalesRepository,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns a new PosViewModel for whatever modelClass is requested, relying on the
            // caller to ask for this type.
            return PosViewModel(masterDataRepository, salesRepository, secureStorage) as T
        }
    }
}
