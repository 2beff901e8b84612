/*
 * Wraps a FinancialReportsViewModel as a one-argument function that forwards a ReportPeriod to its
 * selectPeriod, so period selection can be handed to UI code as a plain callback.
 */
package com.evrabex.app.ui.report

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [FinancialReportsViewModel.selectPeriod]. */
internal class PeriodSelectReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        FinancialReportsViewModel::class.java,
        "selectPeriod",
        "selectPeriod(Lcom/evrabex/app/ui/report/ReportPeriod;)V",
        0,
    ),
    kotlin.jvm.functions.Function1<ReportPeriod, Any?> {
    /**
     * The receiver is cast on every call, so a receiver of another type throws ClassCastException.
     */
    override fun invoke(period: ReportPeriod) {
        (receiver as FinancialReportsViewModel).selectPeriod(period)
    }
}
