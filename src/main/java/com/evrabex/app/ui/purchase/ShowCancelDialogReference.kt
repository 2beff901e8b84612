/*
 * Wraps a receiver as a no-argument function that calls showCancelDialog on it.
 */
package com.evrabex.app.ui.purchase

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [PurchaseDetailViewModel.showCancelDialog]. */
private class ShowCancelDialogReference(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, PurchaseDetailViewModel::class.java, "showCancelDialog", "showCancelDialog()V", 0), () -> kotlin.Unit {
    /**
     * The cast throws ClassCastException if the receiver is not a PurchaseDetailViewModel.
     */
    override fun invoke() {
        (this.receiver as PurchaseDetailViewModel).showCancelDialog()
    }
}
