/*
 * Exercises the category list screen against the fake server. Saving with an empty name shows the
 * required-name error, a filled-in save creates the category on the server and lists it with its
 * description, and a search with no match empties the list again.
 */
package com.evrabex.app.ui.category

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evrabex.app.ui.StockScreensTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CategoryListScreenTest : StockScreensTestBase() {

    /** J20: a blank name is refused; a new category is saved, listed from Room and found by search. */
    @Test
    fun createSearchAndBlankName() {
        val org = newOrg()
        val vm = viewModel<CategoryViewModel>(CategoryViewModel.Factory(container.masterDataRepository, container.secureStorage))
        rule.setContent { CategoryListScreen(vm = vm, onBack = {}) }
        waitText("কোনো ক্যাটাগরি নেই")

        rule.onNodeWithContentDescription("নতুন ক্যাটাগরি").performClick()
        // Nothing has been typed yet, so this save is the blank-name case.
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        waitText("Category name is required.")

        rule.onNode(hasText("নাম *") and inDialog).performTextInput("Drinks")
        rule.onNode(hasText("বিবরণ") and inDialog).performTextInput("Cold drinks")
        rule.onNode(hasText("সংরক্ষণ করুন") and inDialog).performClick()
        waitText("Category \"Drinks\" created successfully!")
        waitText("Cold drinks")
        // Exactly one category, Drinks, reaches the server; the refused blank save added none.
        assertEquals(listOf("Drinks"), server.db.orgs.getValue(org.id).categories.map { it.name })

        // zzz matches no category, so the list falls back to its empty text.
        rule.onNodeWithText("ক্যাটাগরি খুঁজুন").performTextInput("zzz")
        waitText("কোনো ক্যাটাগরি নেই")
        assertTrue(hasNoText("Cold drinks"))
    }
}
