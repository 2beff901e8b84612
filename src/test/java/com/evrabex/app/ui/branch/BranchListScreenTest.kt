package com.evrabex.app.ui.branch

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evrabex.app.ui.StockScreensTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class BranchListScreenTest : StockScreensTestBase() {
    private fun newViewModel() = BranchViewModel.Factory(
        container.salesRepository, container.secureStorage, container.operationsRepository,
    ).create(BranchViewModel::class.java)

    /** J13: create (code upper-cased), edit and archive a branch from the list. */
    @Test
    fun createEditArchive() {
        val org = newOrg()
        val vm = newViewModel()
        rule.setContent { BranchListScreen(viewModel = vm, onNavigateBack = {}) }
        waitText("Main Branch")

        rule.onNodeWithContentDescription("Add Branch").performClick()
        rule.onNode(hasText("শাখার নাম *") and inDialog).setText("Dhanmondi")
        rule.onNode(hasText("কোড (যেমন: BR-01) / ঐচ্ছিক") and inDialog).setText(" dhk1 ")
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        waitText("কোড: DHK1")

        // The default branch has no archive button, so the one edit/archive pair left is the new
        // branch's (cards list in server order: Main Branch first).
        rule.onAllNodesWithContentDescription("সম্পাদনা")[1].performClick()
        rule.onNode(hasText("শাখার নাম *") and inDialog).setText("Dhanmondi 27")
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        waitText("Dhanmondi 27")

        rule.onNodeWithContentDescription("বন্ধ করুন").performClick()
        rule.onNodeWithText("বন্ধ করুন").performClick()
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.uiState.value.archiveTarget == null && !vm.uiState.value.isActionWorking }
        val branch = server.db.orgs.getValue(org.id).branches.single { it.code == "DHK1" }
        assertEquals("Dhanmondi 27" to "ARCHIVED", branch.name to branch.status)
        // The reloaded list leaves the archived branch out.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithText("Dhanmondi 27").fetchSemanticsNodes().isEmpty() }
    }

    /** The default branch is refused before any request; blank name and code are both flagged. */
    @Test
    fun defaultBranchNotArchivedAndBlankFieldsRefused() {
        val org = newOrg()
        val vm = newViewModel()
        rule.setContent { BranchListScreen(viewModel = vm, onNavigateBack = {}) }
        waitText("Main Branch")
        vm.requestArchiveBranch(vm.uiState.value.branches.first { it.isDefault })
        assertNull(vm.uiState.value.archiveTarget)
        assertEquals("প্রধান শাখা বন্ধ করা যায় না। আগে অন্য শাখাকে প্রধান করুন।", vm.uiState.value.errorMessage)
        assertEquals("ACTIVE", server.db.orgs.getValue(org.id).branches.single { it.isDefault }.status)

        vm.showAddBranchDialog()
        vm.createBranch()
        assertEquals("শাখার নাম লিখুন" to "শাখার কোড লিখুন", vm.uiState.value.nameError to vm.uiState.value.codeError)
    }
}

/** Sets a field's text without focusing it (a focused field in a scrolling dialog never lets Compose idle here). */
private fun SemanticsNodeInteraction.setText(text: String) =
    performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
