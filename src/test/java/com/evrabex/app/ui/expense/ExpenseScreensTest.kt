/*
 * Runs the expense list and expense category screens against the fake server and the container's
 * repositories. The expense tests record an expense through the dialog and cancel it with a
 * reason. They also check the view model's refusals: a missing category and amounts not above
 * zero, while an amount with a leading space is still accepted. The category tests create a
 * category whose code is suggested from its name and then switch it off. They also check that
 * saving without an expense account is blocked both by the disabled button and by the view model.
 * Results are read back from the repositories as well as from the screen.
 */
package com.evrabex.app.ui.expense

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evrabex.app.domain.model.Organization
import com.evrabex.app.ui.StockScreensTestBase
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExpenseScreensTest : StockScreensTestBase() {

    private fun expenseVm() = ExpenseViewModel.Factory(
        container.financeRepository, container.salesRepository, container.secureStorage, container.operationsRepository
    ).create(ExpenseViewModel::class.java)

    private fun categoryVm() = ExpenseCategoryViewModel.Factory(container.operationsRepository, container.secureStorage)
        .create(ExpenseCategoryViewModel::class.java)

    /**
     * Creates Shop Rent, code RENT, linked to the org's account named Rent; first() throws if that
     * account is missing, so the test fails before any UI step.
     */
    private fun rentCategory(org: Organization) = runBlocking {
        val ops = container.operationsRepository
        val account = ops.listAccounts(org.id).getOrThrow().first { it.name == "Rent" }
        ops.createExpenseCategory(org.id, "Shop Rent", "RENT", null, account.id).getOrThrow()
    }

    /** J36: an expense is recorded through the dialog, listed, then cancelled with a reason. */
    @Test
    fun recordAndCancelExpense() {
        val org = newOrg()
        rentCategory(org)
        val vm = expenseVm()
        rule.setContent { ExpenseListScreen(viewModel = vm, onBack = {}, onCategoryClick = {}) }
        waitText("কোনো খরচ নেই", substring = true)
        // Payment accounts arrive separately from the list, so the main looper is idled until they
        // are loaded before the dialog opens.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.uiState.value.paymentAccounts.isNotEmpty() }

        rule.onNodeWithContentDescription("খরচ যোগ করুন").performClick()
        waitText("Shop Rent")
        rule.onNode(hasText("টাকার পরিমাণ *") and inDialog).performTextInput("1250.50")
        rule.onNode(hasText("রেফারেন্স") and inDialog).performTextInput("INV-7")
        rule.onNode(hasText("নোট") and inDialog).performTextInput("December rent")
        snap("expense-dialog")
        rule.onNode(hasText("সেভ") and inDialog).performClick()
        // No payment option is touched in the dialog, so the row is expected to show CASH as the
        // default.
        waitText("Shop Rent • CASH")
        waitText("৳ 1,250.50")
        waitText("রেফারেন্স: INV-7")
        snap("expense-list")
        // single() also proves the save created exactly one expense.
        val saved = runBlocking { container.financeRepository.getExpenses(org.id).getOrThrow().single() }
        assertEquals("December rent", saved.note)

        rule.onNodeWithText("বাতিল করুন").performClick()
        rule.onNode(hasText("কারণ") and inDialog).performTextInput("Entered twice")
        rule.onNode(hasText("নিশ্চিত করুন") and inDialog).performClick()
        waitText("CANCELLED")
        // Once cancelled, the row no longer offers its cancel button.
        assertTrue(hasNoText("বাতিল করুন"))
        assertEquals("CANCELLED", runBlocking { container.financeRepository.getExpenses(org.id).getOrThrow().single().status })
    }

    /** The VM's checks: a category is required, the amount must be a number above zero (stray spaces aside); only asset accounts pay. */
    @Test
    fun expenseChecks() {
        val org = newOrg()
        val vm = expenseVm()
        rule.setContent { ExpenseListScreen(viewModel = vm, onBack = {}, onCategoryClick = {}) }
        rule.onNodeWithContentDescription("খরচ যোগ করুন").performClick()
        waitText("1000 Cash")
        assertTrue(vm.uiState.value.paymentAccounts.all { it.type == "ASSET" })
        // The dialog starts on the org's default branch.
        assertEquals(defaultBranchId(org), vm.uiState.value.selectedBranchId)
        rule.onNode(hasText("টাকার পরিমাণ *") and inDialog).performTextInput("100")
        rule.onNode(hasText("সেভ") and inDialog).performClick()
        // The amount is valid, so the only refusal left is the missing category.
        waitText("Please select an expense category.")

        rentCategory(org)
        // The category was created after the screen loaded its metadata, so it is reloaded for the
        // dialog to list it.
        rule.runOnIdle { vm.loadMetadata() }
        waitText("Shop Rent")
        // Each bad amount is typed into a freshly reopened dialog.
        for (bad in listOf("0", "-5", "abc")) {
            rule.runOnIdle { vm.showCreateExpenseDialog() }
            // Checking the error is gone first means the wait below can only match this round's
            // refusal.
            assertTrue(hasNoText("Please enter an amount greater than 0."))
            rule.onNode(hasText("টাকার পরিমাণ *") and inDialog).performTextInput(bad)
            rule.onNode(hasText("সেভ") and inDialog).performClick()
            waitText("Please enter an amount greater than 0.")
        }
        assertTrue(runBlocking { container.financeRepository.getExpenses(org.id).getOrThrow() }.isEmpty())

        // An amount typed with a stray space is read, not a crash.
        rule.runOnIdle { vm.showCreateExpenseDialog() }
        // " 75" is read as 75 and saved, shown as 75.00.
        rule.onNode(hasText("টাকার পরিমাণ *") and inDialog).performTextInput(" 75")
        rule.onNode(hasText("সেভ") and inDialog).performClick()
        waitText("৳ 75.00")
    }

    /** J37: a category is created (code suggested from the name, first expense account chosen) and deactivated. */
    @Test
    fun createAndToggleCategory() {
        val org = newOrg()
        val vm = categoryVm()
        rule.setContent { ExpenseCategoryScreen(viewModel = vm, onNavigateBack = {}) }
        waitText("কোনো ক্যাটাগরি নেই", substring = true)

        rule.onNodeWithContentDescription("যোগ করুন").performClick()
        rule.onNode(hasText("নাম *") and inDialog).performTextInput("Office Rent")
        // From "Office Rent" the suggested code is OFFI, shown before anything is saved.
        waitText("OFFI")
        snap("expense-category-dialog")
        rule.onNode(hasText("সেভ") and inDialog).performClick()
        waitText("ক্যাটাগরি তৈরি হয়েছে")
        // The only toggle on screen is the new category's active switch, and it starts on.
        rule.onNode(isToggleable()).assertIsOn()
        snap("expense-category-list")

        rule.onNode(isToggleable()).performClick()
        // The switch-off finishes asynchronously, so the test waits for a toggle reading off
        // before checking the stored category.
        rule.waitUntil(10_000) { rule.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().isNotEmpty() }
        val saved = runBlocking { container.operationsRepository.getExpenseCategories(org.id).getOrThrow() }.single()
        assertEquals("OFFI" to false, saved.code to saved.isActive)
    }

    /** A category needs an expense account: save stays disabled without one and the VM refuses it. */
    @Test
    fun categoryNeedsAccount() {
        val org = newOrg()
        val vm = categoryVm()
        rule.setContent { ExpenseCategoryScreen(viewModel = vm, onNavigateBack = {}) }
        waitText("কোনো ক্যাটাগরি নেই", substring = true)
        rule.onNodeWithContentDescription("যোগ করুন").performClick()
        waitText("6000 General Expenses")
        assertTrue(vm.uiState.value.expenseAccounts.all { it.type == "EXPENSE" })
        // Sets the form with no account chosen, as a user who skipped the picker would leave it.
        rule.runOnIdle { vm.onFormChange(ExpenseCategoryForm(name = "Fuel", code = "FUEL", expenseAccountId = null)) }
        rule.onNode(hasText("সেভ") and inDialog).assertIsNotEnabled()
        // Calling saveCategory directly gets past the disabled button, so the refusal must come
        // from the view model's own check.
        rule.runOnIdle { vm.saveCategory() }
        waitText("খরচের হিসাব (Expense account) বেছে নিন")
        // After the refusal isSaving is false, so the form is not left in a saving state.
        assertFalse(vm.uiState.value.isSaving)
        assertTrue(runBlocking { container.operationsRepository.getExpenseCategories(org.id).getOrThrow() }.isEmpty())
    }
}
