package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.dto.InvoiceCheckoutRequestDto
import com.evrabex.app.data.remote.dto.SubscriptionCheckoutRequestDto
import com.evrabex.app.data.remote.dto.SubscriptionRecordDto
import com.evrabex.app.domain.model.BillingCycle
import com.evrabex.app.domain.model.BillingInvoice
import com.evrabex.app.domain.model.CheckoutSession
import com.evrabex.app.domain.model.CurrentSubscription
import com.evrabex.app.domain.repository.OperationsRepository

class OperationsRepositoryImpl(
    private val api: OperationsApiService,
) : OperationsRepository {

    // ── Subscription status ───────────────────────────────────────────

    override suspend fun getCurrentSubscription(organizationId: String): Result<CurrentSubscription> =
        fetch("সাবস্ক্রিপশন লোড হয়নি", { api.getSubscription(organizationId) }) { holder ->
            // Subscription info may be nested under `subscription` OR top-level fields.
            val record = holder.subscription ?: if (holder.status != null) {
                // The top-level fields are used only when the nested `subscription` is absent and
                // `status` is present. A missing top-level id becomes an empty string rather than
                // failing the mapping.
                SubscriptionRecordDto(
                    id = holder.id.orEmpty(),
                    planCode = holder.planCode,
                    status = holder.status,
                    billingCycle = holder.billingCycle,
                    currentPeriodEnd = holder.currentPeriodEnd,
                    cancelAtPeriodEnd = holder.cancelAtPeriodEnd,
                    trialEnd = holder.trialEnd,
                    plan = holder.plan,
                )
            } else null
            // Null when the response has neither a nested `subscription` nor a top-level `status`.
            record?.toDomain()
        }

    override suspend fun getBillingInvoices(organizationId: String): Result<List<BillingInvoice>> =
        fetch("ইনভয়েস লোড হয়নি", { api.getBillingInvoices(organizationId) }) { list ->
            list.map { it.toDomain() }
        }

    // ── PerPay checkout ────────────────────────────────────────────────

    override suspend fun startPlanCheckout(
        organizationId: String,
        planCode: String,
        cycle: BillingCycle,
    ): Result<CheckoutSession> =
        fetch("PerPay পেমেন্ট শুরু হয়নি", {
            // The billing cycle is sent as its `apiValue`, not as the enum name.
            api.createSubscriptionCheckout(organizationId, SubscriptionCheckoutRequestDto(planCode, cycle.apiValue))
        }) { it.toDomain() }

    override suspend fun startInvoiceCheckout(
        organizationId: String,
        invoiceId: String,
    ): Result<CheckoutSession> =
        fetch("PerPay পেমেন্ট শুরু হয়নি", {
            // The request body is default-constructed, so `invoiceId` alone selects what is paid.
            api.createInvoiceCheckout(organizationId, invoiceId, InvoiceCheckoutRequestDto())
        }) { it.toDomain() }

}
