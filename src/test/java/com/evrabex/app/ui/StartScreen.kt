package com.evrabex.app.ui

import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches MainActivity under Robolectric against the backend
 * stand-in, prints what the first screen shows and writes target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen : AppUiTest() {

    @Test
    fun showFirstScreen() {
        val scenario = launchApp()
        waitForText("পাসওয়ার্ড ভুলে গেছেন?")
        println("FIRST SCREEN (backend stand-in at ${server.baseUrl}):")
        rule.screenTexts().forEach { println("  $it") }
        scenario.onActivity { println("PNG: " + savePng(it.window.decorView, "start").absolutePath) }
    }
}
