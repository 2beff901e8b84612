/*
 * A callable object that passes each search query unchanged to the view model's onProductSearch.
 */
package com.evrabex.app.ui.inventory

internal class ProductSearchFunction(
    private val viewModel: StockOperationsViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onProductSearch(query)
    }
}
