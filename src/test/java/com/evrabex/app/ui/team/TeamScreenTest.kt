/*
 * Checks TeamScreen under Robolectric. Adding a member with an e-mail, a name and a role must
 * reach the server's store with that role, and a form without a role must be refused before any
 * request. The Owner role is never offered for assignment; this is checked both in the dialog and
 * through assignableRoles.
 */
package com.evrabex.app.ui.team

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evrabex.app.ui.StockScreensTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class TeamScreenTest : StockScreensTestBase() {
    private fun newViewModel() = TeamViewModel.Factory(
        container.financeRepository, container.secureStorage, container.operationsRepository,
    ).create(TeamViewModel::class.java)

    /** J12: members and roles load; a member is added by e-mail and role, Owner not offered. */
    @Test
    fun addsMemberWithRole() {
        val org = newOrg()
        val vm = newViewModel()
        rule.setContent { TeamScreen(viewModel = vm, onNavigateBack = {}) }
        waitText("Owner")
        // The dialog's role choices come from uiState.roles, so it is opened only after they have
        // loaded.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.uiState.value.roles.isNotEmpty() }

        rule.onNodeWithContentDescription("সদস্য যোগ").performClick()
                // No node labelled Owner may appear inside the dialog, while the screen behind it
                // may still show one.
                assertTrue(rule.onAllNodes(hasText("Owner") and inDialog).fetchSemanticsNodes().isEmpty())
        rule.onNode(hasText("ইমেইল *") and inDialog).performTextInput("cashier@test.example")
        rule.onNode(hasText("নাম (নতুন ব্যবহারকারী হলে)") and inDialog).performTextInput("Rahim")
        rule.onNode(hasText("Cashier") and inDialog).performClick()
        rule.onNodeWithText("আমন্ত্রণ পাঠাও").performClick()

        rule.waitUntil(10_000) { // the row in the list, not the dialog's field
            ShadowLooper.idleMainLooper()
            rule.onAllNodes(hasText("cashier@test.example") and !inDialog).fetchSemanticsNodes().isNotEmpty()
        }
        val store = server.db.orgs.getValue(org.id)
        // Members hold only a user id, so the new member is found through the server's user table
        // by e-mail.
        val added = store.members.single { server.db.users.getValue(it.userId).email == "cashier@test.example" }
        assertEquals("Cashier", store.roles.single { it.id == added.roleId }.name)
    }

    /** Adding needs a role: a form without one is refused before any request. */
    @Test
    fun roleRequired() {
        newOrg()
        val vm = newViewModel()
        rule.setContent { TeamScreen(viewModel = vm, onNavigateBack = {}) }
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); vm.uiState.value.roles.isNotEmpty() }
        assertTrue(vm.assignableRoles().none { it.name == "Owner" })
        vm.showAddMember()
        vm.onAddFormChange(AddMemberForm(email = "x@test.example", roleId = null))
        vm.submitAddMember()
        assertEquals("একটি রোল বেছে নিন", vm.uiState.value.addError)
        // isAdding staying false shows the submit stopped at validation without starting a
        // request.
        assertEquals(false, vm.uiState.value.isAdding)
    }
}
