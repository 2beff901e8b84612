/*
 * Wraps a SaleDetailViewModel so that calling the instance runs its load().
 */
package com.evrabex.app.ui.sales

class SaleDetailLoadRef(private val viewModel: SaleDetailViewModel) {
    operator fun invoke() = viewModel.load()
}
