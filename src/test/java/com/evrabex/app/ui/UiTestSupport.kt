package com.evrabex.app.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.evrabex.app.MainActivity
import org.junit.After
import org.junit.Rule
import com.evrabex.app.testsupport.AppTest
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.test.StandardTestDispatcher
import java.io.File

/**
 * Base of the tests that launch the app (MainActivity) themselves. The rule's effects
 * (LaunchedEffect, rememberCoroutineScope, flow collection) run on the test's main thread, as on a
 * device, when waitFor runs them; the rule's default unconfined dispatcher would resume them on the
 * IO thread a repository call finished on, where NavController and Toast refuse to run.
 */
abstract class AppUiTest : AppTest() {
    private val effects = StandardTestDispatcher()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule: ComposeTestRule = createEmptyComposeRule(effects)

    private var scenario: ActivityScenario<MainActivity>? = null

    fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /**
     * Closes the activity and runs what that posts: a dispatch Compose's main dispatcher still has
     * queued when Robolectric clears the looper between tests is lost with it, and that dispatcher
     * (one per JVM) then never runs again, so no later test's Compose would ever get idle.
     */
    @After
    fun closeApp() {
        scenario?.close()
        repeat(3) {
            effects.scheduler.runCurrent()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Runs the pending effects and the main looper (where ViewModels resume) until the condition holds. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            repeat(3) {
                effects.scheduler.runCurrent()
                shadowOf(Looper.getMainLooper()).idle()
            }
            rule.waitForIdle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("Not met in $timeoutMs ms; screen: ${rule.screenTexts()}")
            Thread.sleep(20)
        }
    }

    /** Waits for the node (not a field) with this text or content description and clicks it. */
    fun click(text: String) {
        waitForText(text)
        // No performScrollTo: its scroll runs on [effects], which it never advances, so it would loop
        // for ever; screens that scroll get a taller window (@Config qualifiers) instead.
        rule.onNode((hasText(text) and !hasSetTextAction()) or hasContentDescription(text)).performClick()
    }

    /** Waits for the field labelled [label] and types [text] into it (replacing what it holds when [replace]). */
    fun type(label: String, text: String, replace: Boolean = false) {
        waitForText(label)
        val field = rule.onNode(hasText(label) and hasSetTextAction())
        if (replace) field.performTextReplacement(text) else field.performTextInput(text)
    }

    /** Opens the screen [label] from Home's menu (More tab), found through the menu's search. */
    fun openFromHomeMenu(label: String) {
        click("মেনু")
        type("খুঁজুন", label, replace = true)
        waitForText(label)
        // a group of the menu may carry the same name as its entry: the entry is the clickable one
        rule.onAllNodes(hasText(label) and hasClickAction() and !hasSetTextAction()).onFirst().performClick()
    }

    /** Waits until a node with this text, or content description, shows. */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
        val matcher = hasText(text, substring = substring) or hasContentDescription(text)
        waitFor(timeoutMs) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }
}

/** Every text the screen shows (labels, field contents, icon descriptions), top to bottom. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }.filter { it.isNotBlank() }.distinct()

/** Draws the view (needs @GraphicsMode(NATIVE)) into target/screenshots/NAME.png and returns the file. */
fun savePng(view: View, name: String): File {
    val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    val out = File("target/screenshots").apply { mkdirs() }.resolve("$name.png")
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}
