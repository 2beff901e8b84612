/*
 * Renders the confirmation dialog alone in a plain Compose rule and checks that the reason typed
 * into its text field is exactly what onConfirm receives. The rule launches a ComponentActivity
 * that the app manifest does not declare, so a small rule first registers that activity with
 * Robolectric's package manager.
 */
package com.evrabex.app.ui.components

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfirmActionDialogTest {
    private val rule = createComposeRule()

    /** The app's manifest has no ComponentActivity (no manifest merging): register it for the rule. */
    private val hostActivity = object : ExternalResource() {
        override fun before() {
            val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<Application>()
            val component = ComponentName(app, ComponentActivity::class.java)
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            // The MAIN/LAUNCHER filter lets intents for the activity resolve, not only lookups by
            // component.
            shadowOf(app.packageManager).addIntentFilterForActivity(
                component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
    }

    /**
     * RuleChain runs hostActivity's before() ahead of the Compose rule, so the activity is
     * registered before the rule starts it; in the other order the rule would launch an unknown
     * activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostActivity).around(rule)

    @Test
    fun confirm_passesTheTypedReason() {
        val confirmed = mutableListOf<String>()
        rule.setContent {
            ConfirmActionDialog(
                title = "বিক্রি বাতিল করবেন?",
                message = "এটি আর ফেরানো যাবে না।",
                confirmLabel = "বাতিল করুন",
                onConfirm = { confirmed += it },
                onDismiss = {},
                reasonLabel = "কারণ (ঐচ্ছিক)",
            )
        }
        // The reason field is the only node that takes text input, so hasSetTextAction finds it
        // without its label.
        rule.onNode(hasSetTextAction()).performTextInput("ভুল দাম")
        rule.onNodeWithText("বাতিল করুন").performClick()
        // One click gives one call, with the typed text passed unchanged.
        assertEquals(listOf("ভুল দাম"), confirmed)
    }
}
