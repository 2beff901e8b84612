/*
 * Wraps an assignment as a no-argument callback, so invoking it sets the shared editingCustomer
 * state to the captured customer.
 */
package com.evrabex.app.ui.khata

import androidx.compose.runtime.MutableState

import com.evrabex.app.data.remote.dto.CustomerDto

private class SetEditingCustomerAction(
    private val editingCustomer: MutableState<CustomerDto?>,
    private val cust: CustomerDto
) : Function0<Unit> {
    override fun invoke() {
        editingCustomer.value = cust
    }
}
