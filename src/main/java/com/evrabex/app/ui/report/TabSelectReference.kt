/*
 * Wraps a FinancialReportsViewModel as a one-argument function that passes a FinancialReportTab to
 * its selectTab, so tab changes can be handed to UI code as a callback.
 */
package com.evrabex.app.ui.report

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [FinancialReportsViewModel.selectTab]. */
internal class TabSelectReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        FinancialReportsViewModel::class.java,
        "selectTab",
        "selectTab(Lcom/evrabex/app/ui/report/FinancialReportTab;)V",
        0,
    ),
    kotlin.jvm.functions.Function1<FinancialReportTab, Any?> {
    /**
     * Whatever selectTab returns is dropped, and invoke returns Unit to the caller.
     */
    override fun invoke(tab: FinancialReportTab) {
        (receiver as FinancialReportsViewModel).selectTab(tab)
    }
}
