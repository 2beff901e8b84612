/*
 * Holds the shared fixtures for the repository tests, plus tests of the operations repository.
 * Those cover sale detail, return and cancel, supplier archive, journal posting and reversal,
 * product and customer archive, and stock movement with the reports that follow. They also cover
 * the input checks made before any request, and the parsing of server errors and money. The
 * helpers are extensions on AppTest so they reach its container, and each wraps its calls in
 * runBlocking. A test usually calls newShop first, then stockedProduct and creditSale, and reads
 * stock back through stockOf. The worked figures below follow from the fixed prices of 50 and 30
 * in these helpers.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.domain.model.BillingCycle
import com.evrabex.app.domain.model.CartItem
import com.evrabex.app.domain.model.Customer
import com.evrabex.app.domain.model.JournalLineInput
import com.evrabex.app.domain.model.ManualPaymentProvider
import com.evrabex.app.domain.model.PaymentOption
import com.evrabex.app.domain.model.PosCart
import com.evrabex.app.domain.model.Product
import com.evrabex.app.domain.model.ReturnSettlement
import com.evrabex.app.domain.model.SaleRecord
import com.evrabex.app.domain.repository.ReportRange
import com.evrabex.app.testsupport.AppTest
import com.evrabex.app.testsupport.signUpWithOrganization
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A fresh owner with an organization: its id and its default branch's id. */
internal fun AppTest.newShop(): Pair<String, String> = runBlocking {
    // The organization is the second part of the sign-up result. first { isDefault } throws if no
    // branch is marked default.
    val org = signUpWithOrganization("Ops Shop").second
    org.id to container.salesRepository.getBranches(org.id).getOrThrow().first { it.isDefault }.id
}

/**
 * Makes a Soap that sells at 50 and is bought at 30. A stock of 0 or less skips the stock-in call,
 * so the product has no inventory row.
 */
internal fun AppTest.stockedProduct(orgId: String, branchId: String, stock: Double): Product = runBlocking {
    val master = container.masterDataRepository
    master.createProduct(orgId, "Soap", sellingPrice = 50.0, purchasePrice = 30.0).getOrThrow()
        .also { if (stock > 0) master.stockIn(orgId, it.id, branchId, stock, null).getOrThrow() }
}

/** A sale of [qty] soaps at 50 to [customer], nothing paid. */
internal fun AppTest.creditSale(orgId: String, branchId: String, product: Product, customer: Customer, qty: Int): SaleRecord =
    runBlocking {
        // Each line is priced at 50 whatever the product's own price. CREDIT with a selected
        // customer leaves the whole total owed, so a qty of 3 gives 150.00 due.
        val cart = PosCart(listOf(CartItem(product, qty, BigDecimal("50"))), selectedCustomer = customer, paymentOption = PaymentOption.CREDIT)
        container.salesRepository.submitSale(orgId, branchId, cart, UUID.randomUUID().toString()).getOrThrow()
    }

internal fun AppTest.stockOf(orgId: String, branchId: String): Double = runBlocking {
    // single() requires exactly one inventory row for the branch, so this suits only shops with
    // one product stocked there.
    container.masterDataRepository.getInventory(orgId, branchId = branchId).getOrThrow().single().quantity
}

/**
 * Expected amounts are raised to two places because BigDecimal equality counts scale. setScale is
 * given no rounding mode, so a string with more than two decimals would throw.
 */
internal fun money(s: String) = BigDecimal(s).setScale(2)

class OperationsRepositoryTest : AppTest() {
    private val ops get() = container.operationsRepository

    @Test
    fun aSaleIsShownPartlyReturnedToTheKhataAndCancelled() = runBlocking {
        val (orgId, branchId) = newShop()
        val product = stockedProduct(orgId, branchId, 10.0)
        val customer = container.masterDataRepository.createCustomer(orgId, "Karim").getOrThrow()
        // 10 stocked less 3 sold leaves 7 before the return.
        val sale = creditSale(orgId, branchId, product, customer, 3)

        val detail = ops.getSaleDetail(orgId, sale.id).getOrThrow()
        assertEquals("Karim", detail.customerName)
        assertEquals(money("150.00"), detail.dueAmount)
        val line = detail.lines.single()
        assertEquals("Soap" to 3.0, line.productName to line.quantity)
        assertEquals(listOf(sale.id), ops.getCustomerSales(orgId, customer.id).getOrThrow().map { it.id })

        // Only positive quantities are sent; the blank reason goes as none.
        val returned = ops.returnSaleItems(orgId, sale.id, mapOf(line.saleItemId to 1.0, "other" to 0.0),
            ReturnSettlement.KHATA_CREDIT, " ", UUID.randomUUID().toString()).getOrThrow()
        // One soap at 50 comes back, so the return totals 50.00, stock goes from 7 to 8, and 2
        // stay returnable.
        assertEquals(money("50.00"), returned.totalAmount)
        val after = ops.getSaleDetail(orgId, sale.id).getOrThrow().lines.single()
        assertEquals(2.0, after.returnableQuantity, 0.0)
        assertEquals(8.0, stockOf(orgId, branchId), 0.0)

        // Cancelling puts back the 2 still sold, which brings stock to 10. The sale can then be
        // neither cancelled nor returned.
        ops.cancelSale(orgId, sale.id, "wrong customer").getOrThrow()
        val cancelled = ops.getSaleDetail(orgId, sale.id).getOrThrow()
        assertEquals("CANCELLED", cancelled.status)
        assertTrue(!cancelled.isCancellable && !cancelled.isReturnable)
        assertEquals(10.0, stockOf(orgId, branchId), 0.0)
    }

    @Test
    fun aSupplierIsEditedArchivedListedAsArchivedAndRestored() = runBlocking {
        val (orgId, _) = newShop()
        // The opening balance of 250 is carried through the edit as 250.00.
        val supplier = container.financeRepository.createSupplier(orgId, "Rahim Traders", "01711000000", null, null, null,
            BigDecimal("250"), null).getOrThrow()

        // Only the name is trimmed; a blank optional field is not sent, so the phone stays.
        val edited = ops.updateSupplier(orgId, supplier.id, "  Rahim & Sons ", " ", "r@shop.test", null, "Dhaka", null).getOrThrow()
        assertEquals(listOf("Rahim & Sons", "01711000000", "r@shop.test"), listOf(edited.name, edited.phone, edited.email))
        assertEquals(money("250.00"), edited.openingBalance)

        // Archiving moves the supplier into the ARCHIVED listing with isArchived set.
        ops.archiveSupplier(orgId, supplier.id).getOrThrow()
        val archived = ops.getSuppliersByStatus(orgId, "ARCHIVED").getOrThrow().single()
        assertTrue(archived.id == supplier.id && archived.isArchived)
        // A second archive is refused: the server's own message comes back.
        assertEquals("Supplier is already archived", ops.archiveSupplier(orgId, supplier.id).exceptionOrNull()?.message)

        // Restoring sets the status back to ACTIVE and leaves the ARCHIVED listing empty.
        ops.restoreSupplier(orgId, supplier.id).getOrThrow()
        assertEquals("ACTIVE", ops.getSupplier(orgId, supplier.id).getOrThrow().status)
        assertTrue(ops.getSuppliersByStatus(orgId, "ARCHIVED").getOrThrow().isEmpty())
    }

    @Test
    fun aBalancedJournalEntryIsPostedAndReversed() = runBlocking {
        val (orgId, branchId) = newShop()
        val accounts = ops.listAccounts(orgId).getOrThrow()
        // The accounts come back already sorted by name.
        assertEquals(accounts.map { it.name }.sorted(), accounts.map { it.name })
        val cash = accounts.single { it.code == "1000" }
        val capital = accounts.single { it.code == "3000" }

        // 500 debit against 500 credit balances, even though the credit is written as 500.0 with
        // another scale. The call returns the entry number, not the entry id.
        val number = ops.postJournalEntry(orgId, branchId, "Owner's capital", listOf(
            JournalLineInput(cash.id, BigDecimal("500.00"), BigDecimal.ZERO, null),
            JournalLineInput(capital.id, BigDecimal.ZERO, BigDecimal("500.0"), null),
        ), UUID.randomUUID().toString()).getOrThrow()
        assertEquals(money("500.00"), ops.getAccountBalance(orgId, cash.id).getOrThrow().balance)

        // The id needed for reversal is found by matching that number in the journal list.
        val entry = container.financeRepository.getJournalEntries(orgId).getOrThrow().single { it.entryNumber == number }
        // A reason padded with spaces is still accepted.
        ops.reverseJournalEntry(orgId, entry.id, "  entered twice ").getOrThrow()
        assertEquals(money("0.00"), ops.getAccountBalance(orgId, cash.id).getOrThrow().balance)
        assertEquals("REVERSED", container.financeRepository.getJournalEntries(orgId).getOrThrow().single { it.id == entry.id }.status)
        // The statement holds the posting and its reversal, with running balances of 500.00 and
        // 0.00. They are sorted before comparing, so the order of the lines does not matter.
        val statement = ops.getAccountStatement(orgId, cash.id).getOrThrow()
        assertEquals(listOf(money("0.00"), money("500.00")), statement.lines.map { it.runningBalance }.sorted())
        assertTrue(container.financeRepository.getTrialBalance(orgId).getOrThrow().isBalanced)
    }

    @Test
    fun archivingAProductOrCustomerIsMirroredInTheLocalCatalogue() = runBlocking {
        val (orgId, branchId) = newShop()
        val product = stockedProduct(orgId, branchId, 0.0)
        val customer = container.masterDataRepository.createCustomer(orgId, "Karim").getOrThrow()
        val productDao = container.database.productDao()

        // Archiving writes DISCONTINUED into the local Room row as well. The status listing, given
        // a blank search, returns the product.
        ops.archiveProduct(orgId, product.id).getOrThrow()
        assertEquals("DISCONTINUED", productDao.getProductById(product.id, orgId)!!.status)
        assertEquals(listOf(product.id), ops.getProductsByStatus("DISCONTINUED", " ").getOrThrow().map { it.id })
        ops.restoreProduct(orgId, product.id).getOrThrow()
        assertEquals("ACTIVE", productDao.getProductById(product.id, orgId)!!.status)
        // A refused archive leaves the local row alone.
        ops.restoreProduct(orgId, product.id).exceptionOrNull()!!
        assertEquals("ACTIVE", productDao.getProductById(product.id, orgId)!!.status)

        // Archiving a customer sets the local customer row to ARCHIVED.
        ops.archiveCustomer(orgId, customer.id).getOrThrow()
        assertEquals("ARCHIVED", container.database.customerDao().getCustomerById(customer.id, orgId)!!.status)
    }

    @Test
    fun stockLeavesByTransferAndStockOutAndTheReportsFollow() = runBlocking {
        val (orgId, branchId) = newShop()
        // A second branch gives the transfer and the stock-out a different branch to act on.
        val second = container.salesRepository.createBranch(orgId, "Uttara", "UTT").getOrThrow()
        val product = stockedProduct(orgId, branchId, 10.0)

        // The transfer returns a non-blank value. Moving 4 of the 10 leaves 6 here, and the
        // stock-out of 1 at the second branch leaves 3 there.
        assertTrue(ops.transferStock(branchId, second.id, mapOf(product.id to 4.0), " ", UUID.randomUUID().toString()).getOrThrow().isNotBlank())
        ops.stockOut(second.id, product.id, 1.0, "damaged", UUID.randomUUID().toString()).getOrThrow()
        assertEquals(6.0, stockOf(orgId, branchId), 0.0)
        assertEquals(3.0, stockOf(orgId, second.id), 0.0)

        val customer = container.masterDataRepository.createCustomer(orgId, "Karim").getOrThrow()
        // 2 sold at 50 on credit gives revenue of 100.00 and cost of 2 × 30 = 60.00, so gross
        // profit is 40.00. It leaves 100.00 outstanding and takes the main branch from 6 to 4.
        creditSale(orgId, branchId, product, customer, 2)
        // With its defaults, the range takes in the sale just made, as the asserted totals show.
        val range = ReportRange()
        val pl = ops.getProfitLoss(orgId, range).getOrThrow()
        assertEquals(money("100.00") to money("60.00"), pl.totalRevenue to pl.cogs)
        val profit = ops.getProductProfitability(orgId, range).getOrThrow()
        assertEquals(listOf("Soap"), profit.products.map { it.productName })
        assertEquals(money("40.00"), profit.grossProfit)
        assertEquals(money("100.00"), ops.getOutstandingReport(orgId).getOrThrow().customerOutstanding)
        assertEquals(money("4.00"), ops.getInventoryReport(orgId, branchId).getOrThrow().totalQuantity)
    }

    @Test
    fun badInputIsRefusedBeforeAnyRequest() = runBlocking {
        // No session and no organization: every one of these fails on its own check.
        fun <T> Result<T>.message() = exceptionOrNull()?.message
        // One key serves every call, since each is refused before any request is made.
        val key = "k"
        // Zero, negative and NaN quantities all count as none, so the return is refused.
        assertEquals("ফেরতের জন্য অন্তত একটি পণ্যের পরিমাণ দিন",
            ops.returnSaleItems("o", "s", mapOf("a" to 0.0, "b" to -1.0, "c" to Double.NaN), ReturnSettlement.CASH_REFUND, null, key).message())
        assertEquals("একই শাখায় ট্রান্সফার করা যায় না", ops.transferStock("b1", "b1", mapOf("p" to 1.0), null, key).message())
        assertEquals("অন্তত একটি পণ্যের পরিমাণ দিন", ops.transferStock("b1", "b2", mapOf("p" to 0.0), null, key).message())
        assertEquals("সঠিক পরিমাণ লিখুন", ops.stockOut("b1", "p", 0.0, null, key).message())
        val debit = JournalLineInput("a", BigDecimal("10"), BigDecimal.ZERO, null)
        val zero = JournalLineInput("b", BigDecimal.ZERO, BigDecimal.ZERO, null)
        // A lone debit, a debit beside a zero line, and two zero lines are all refused with the
        // same message. The last case shows that totals which are equal but zero do not pass.
        for (lines in listOf(listOf(debit), listOf(debit, zero), listOf(zero, zero))) {
            assertEquals("ডেবিট ও ক্রেডিট সমান হতে হবে", ops.postJournalEntry("o", "b", "d", lines, key).message())
        }
        assertEquals("রিভার্স করার কারণ লিখুন", ops.reverseJournalEntry("o", "e", "   ").message())
        assertEquals("নাম ও কোড দুটোই লাগবে", ops.createExpenseCategory("o", "Rent", " ", null, "a").message())
        assertEquals("কোড ও নাম দুটোই লাগবে", ops.createAccount("o", "6100", " ", "EXPENSE", "OPERATING").message())
        assertEquals("সাপ্লায়ারের নাম লাগবে", ops.updateSupplier("o", "s", " ", null, null, null, null, null).message())
        assertEquals("শাখার নাম লাগবে", ops.updateBranch("o", "b", "", "C", null, null).message())
        // A name of 101 characters fails the length check.
        assertEquals("প্রতিষ্ঠানের নাম ১ থেকে ১০০ অক্ষরের মধ্যে দিন", ops.renameOrganization("o", "x".repeat(101)).message())
        // The padded short address is refused as an email. A well-formed address with a blank role
        // fails on the role instead.
        assertEquals("সঠিক ইমেইল লিখুন", ops.addMember("o", " a@b ", "", "r").message())
        assertEquals("একটি রোল বেছে নিন", ops.addMember("o", "a@b.co", "", " ").message())
        // A short padded id and a two-digit id are both refused as transaction ids.
        assertEquals("সঠিক ট্রানজেকশন আইডি লিখুন",
            ops.submitManualPlanPayment("o", "PRO", BillingCycle.MONTHLY, ManualPaymentProvider.values().first(), " ab1 ").message())
        assertEquals("সঠিক ট্রানজেকশন আইডি লিখুন",
            ops.submitManualInvoicePayment("o", "i", ManualPaymentProvider.values().first(), "12").message())
    }

    @Test
    fun serverErrorsAndAmountsAreReadTheWayTheRepositoriesRelyOn() {
        // A message array is joined with newlines, and a missing message falls back to the error
        // field. A body that is not a JSON object, such as HTML or an array, gives null.
        assertEquals("a\nb", parseApiErrorMessage("""{"message":["a","b"],"error":"Bad Request"}"""))
        assertEquals("Not Found", parseApiErrorMessage("""{"error":"Not Found"}"""))
        assertNull(parseApiErrorMessage("<html>502</html>"))
        assertNull(parseApiErrorMessage("[1]"))
        // The double 2.345 comes out as 2.35 and -0.005 as -0.01, so a half is rounded away from
        // zero at two places.
        assertEquals(money("2.35"), 2.345.toMoney())
        assertEquals(money("-0.01"), (-0.005).toMoney())
    }
}
