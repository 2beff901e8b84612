/*
 * Drives the finance and operations repositories against the test server through three shop flows:
 * a supplier purchase, a customer payment allocated to a credit sale, and an expense under a new
 * category. Each test opens its own shop with newShop and seeds it with the shared helpers. It
 * then checks the figures both repositories report before and after a cancel or a payment. Amounts
 * are compared through money(), at scale 2, because BigDecimal equality counts scale.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.dto.CustomerKhataResponseDto
import com.evrabex.app.domain.model.PurchaseItemLine
import com.evrabex.app.testsupport.AppTest
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FinanceRepositoryTest : AppTest() {
    /**
     * These are getters rather than stored values, so the container is read on each use and not
     * when the test object is built.
     */
    private val finance get() = container.financeRepository
    private val ops get() = container.operationsRepository

    @Test
    fun aPurchaseRaisesStockAndTheSupplierDueUntilItIsCancelled() = runBlocking {
        val (orgId, branchId) = newShop()
        val product = stockedProduct(orgId, branchId, 0.0)
        val supplier = finance.createSupplier(orgId, "Rahim Traders", null, null, null, null, BigDecimal.ZERO, null).getOrThrow()

        val purchase = finance.createPurchase(orgId, branchId, supplier.id,
            listOf(PurchaseItemLine(product.id, "Soap", BigDecimal("5"), BigDecimal("30"))),
            freight = BigDecimal("10"), note = "first lot", idempotencyKey = UUID.randomUUID().toString()).getOrThrow()
        // 5 soaps at 30 is 150, and freight of 10 makes 160.00 owed to the supplier.
        assertEquals(money("160.00"), purchase.total)
        assertEquals("Rahim Traders", purchase.supplierName)
        // The product was made with no stock, so the purchase alone brings the branch to 5.
        assertEquals(5.0, stockOf(orgId, branchId), 0.0)
        assertEquals(listOf(purchase.id), finance.getPurchases(orgId, supplierId = supplier.id).getOrThrow().map { it.id })
        assertEquals(5.0, ops.getPurchaseDetail(orgId, purchase.id).getOrThrow().lines.single().quantity, 0.0)
        assertEquals(money("160.00"), ops.getSupplierKhata(orgId, supplier.id).getOrThrow().outstanding)
        assertEquals(listOf(purchase.id), ops.getSupplierPurchases(orgId, supplier.id).getOrThrow().map { it.id })

        // Cancelling undoes both effects: the 5 units leave the branch and the supplier's
        // outstanding drops to 0.00. The purchase then reports that it cannot be cancelled again.
        ops.cancelPurchase(orgId, purchase.id, "returned to supplier").getOrThrow()
        assertFalse(ops.getPurchaseDetail(orgId, purchase.id).getOrThrow().isCancellable)
        assertEquals(0.0, stockOf(orgId, branchId), 0.0)
        assertEquals(money("0.00"), ops.getSupplierKhata(orgId, supplier.id).getOrThrow().outstanding)
    }

    @Test
    fun aCustomerPaymentSettlesTheSaleItIsAllocatedTo() = runBlocking {
        val (orgId, branchId) = newShop()
        val product = stockedProduct(orgId, branchId, 10.0)
        val customer = container.masterDataRepository.createCustomer(orgId, "Karim").getOrThrow()
        val sale = creditSale(orgId, branchId, product, customer, 3)
        // 3 soaps at 50 on credit leave 150.00 owed.
        assertEquals(money("150.00"), finance.getCustomerKhata(orgId, customer.id).getOrThrow().outstanding)

        // Passing the sale id allocates the 100 to that sale, so both the khata and the sale's own
        // due fall from 150 to 50.00.
        val payment = finance.collectCustomerPayment(orgId, branchId, customer.id, BigDecimal("100"), "CASH", "slip 7",
            "part payment", sale.id, UUID.randomUUID().toString()).getOrThrow()
        assertEquals(money("100.00") to "CASH", payment.amount to payment.method)
        assertEquals("RECEIVED", payment.direction)

        val khata = finance.getCustomerKhata(orgId, customer.id).getOrThrow()
        assertEquals(money("50.00"), khata.outstanding)
        assertEquals("Karim", khata.customerName)
        assertEquals(money("50.00"), ops.getSaleDetail(orgId, sale.id).getOrThrow().dueAmount)
        assertEquals(listOf(payment.id), finance.getCustomerPayments(orgId, customer.id).getOrThrow().map { it.id })

        // A khata whose customer and balance stand beside `data`, not in it.
        val topLevel = Json { ignoreUnknownKeys = true }.decodeFromString(CustomerKhataResponseDto.serializer(),
            """{"data":{"transactions":[]},"customer":{"id":"c1","name":"Karim"},"outstanding":"50.00"}""")
        // Here resolvedCustomer and resolvedOutstanding come from the top-level fields, since data
        // carries only the transactions.
        assertEquals("Karim" to "50.00", topLevel.resolvedCustomer.name to topLevel.resolvedOutstanding)
    }

    @Test
    fun anExpenseIsRecordedUnderANewCategoryAndCancelled() = runBlocking {
        val (orgId, branchId) = newShop()
        val accounts = finance.getLedgerAccounts(orgId).getOrThrow()
        // single() fails the test if the chart of accounts lacks this code or holds it twice.
        val rentAccount = accounts.single { it.code == "6100" }
        val cash = accounts.single { it.code == "1000" }

        // The code is trimmed and upper-cased before it is sent.
        val category = ops.createExpenseCategory(orgId, " Rent ", " rent ", " ", rentAccount.id).getOrThrow()
        assertEquals("Rent" to "RENT", category.name to category.code)
        assertTrue(finance.getExpenseCategories(orgId).getOrThrow().any { it.id == category.id && it.accountId == rentAccount.id })

        // The amount 1200.5 comes back as 1200.50, and the expense takes its category's trimmed
        // name.
        val expense = finance.createExpense(orgId, branchId, category.id, BigDecimal("1200.5"), "CASH", cash.id, null,
            "June", null, UUID.randomUUID().toString()).getOrThrow()
        assertEquals(money("1200.50") to "Rent", expense.amount to expense.categoryName)
        assertEquals(money("1200.50"), finance.getDashboardReport(orgId).getOrThrow().totalExpenses)
        assertEquals(listOf(expense.id), finance.getExpenses(orgId).getOrThrow().map { it.id })

        // A cancelled expense stays in the list with status CANCELLED. Deactivating its category
        // then shows up as isActive false.
        ops.cancelExpense(orgId, expense.id, "typo").getOrThrow()
        assertEquals("CANCELLED", finance.getExpenses(orgId).getOrThrow().single().status)
        ops.setExpenseCategoryActive(orgId, category.id, false).getOrThrow()
        assertFalse(ops.getExpenseCategories(orgId).getOrThrow().single { it.id == category.id }.isActive)
    }
}
