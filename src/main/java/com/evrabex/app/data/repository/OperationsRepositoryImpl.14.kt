package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.CancelSubscriptionRequestDto
import com.evrabex.app.data.remote.dto.ManualChangePlanRequestDto
import com.evrabex.app.data.remote.dto.ManualInvoicePaymentRequestDto
import com.evrabex.app.domain.model.BillingCycle
import com.evrabex.app.domain.model.ManualPaymentProvider
import com.evrabex.app.domain.repository.OperationsRepository
import javax.inject.Inject

class OperationsRepositoryImpl @Inject constructor(
    private val api: OperationsApiService,
) : OperationsRepository {

    override suspend fun submitManualPlanPayment(
        organizationId: String,
        planCode: String,
        cycle: BillingCycle,
        provider: ManualPaymentProvider,
        transactionId: String,
    ): Result<Unit> {
        // The ID is trimmed before it is checked and sent. Trimmed IDs shorter than 4 characters
        // return a failure here, with no network call.
        val txn = transactionId.trim()
        if (txn.length < 4) {
            return Result.failure(IllegalArgumentException("সঠিক ট্রানজেকশন আইডি লিখুন"))
        }
        return perform("পেমেন্ট তথ্য জমা হয়নি") {
            api.submitManualPlanPayment(
                organizationId,
                ManualChangePlanRequestDto(
                    planCode = planCode,
                    billingCycle = cycle.apiValue,
                    paymentProvider = provider.apiValue,
                    transactionId = txn,
                ),
            )
        }
    }

    override suspend fun submitManualInvoicePayment(
        organizationId: String,
        invoiceId: String,
        provider: ManualPaymentProvider,
        transactionId: String,
    ): Result<Unit> {
        // Same rule as plan payments. The trimmed ID must be at least 4 characters, and it is
        // checked before any request is made.
        val txn = transactionId.trim()
        if (txn.length < 4) {
            return Result.failure(IllegalArgumentException("সঠিক ট্রানজেকশন আইডি লিখুন"))
        }
        return perform("পেমেন্ট তথ্য জমা হয়নি") {
            api.submitManualInvoicePayment(
                organizationId,
                invoiceId,
                ManualInvoicePaymentRequestDto(
                    paymentProvider = provider.apiValue,
                    transactionId = txn,
                ),
            )
        }
    }

    /**
     * cancelAtCycleEnd is always false here, so callers have no way to ask for cancellation at the
     * end of the cycle.
     */
    override suspend fun cancelSubscription(organizationId: String, reason: String?): Result<Unit> =
        perform("সাবস্ক্রিপশন বাতিল হয়নি") {
            api.cancelSubscription(
                organizationId,
                CancelSubscriptionRequestDto(
                    cancelAtCycleEnd = false,
                    // A blank reason is sent as absent
                    reason = reason?.takeIf { it.isNotBlank() },
                ),
            )
        }

    override suspend fun reactivateSubscription(organizationId: String): Result<Unit> =
        perform("সাবস্ক্রিপশন চালু হয়নি") { api.reactivateSubscription(organizationId) }

}
