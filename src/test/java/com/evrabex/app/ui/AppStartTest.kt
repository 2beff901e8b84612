package com.evrabex.app.ui

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.evrabex.app.data.repository.creditSale
import com.evrabex.app.data.repository.newShop
import com.evrabex.app.data.repository.stockedProduct
import com.evrabex.app.testsupport.TEST_PASSWORD
import com.evrabex.app.testsupport.signUpWithOrganization
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app from its start: MainActivity, the navigation graph and Home as the hub (J1, J2, J8, J9). */
class AppStartTest : AppUiTest() {

    @Test
    fun startsAtLoginSignsInReachesHomeAndLogsOut() {
        val (email, _) = signUpWithOrganization("Start Shop")
        container.authRepository.clearSession()
        launchApp()
        // J1: no session, so Splash hands over to Login. J2: a badly formed email is refused by the
        // VM; the real one signs in against the stand-in.
        type("ইমেইল", "shop.test")
        type("পাসওয়ার্ড", TEST_PASSWORD)
        click("লগইন")
        waitForText("সঠিক ইমেইল অ্যাড্রেস প্রদান করুন")
        type("ইমেইল", email, replace = true)
        click("লগইন")
        waitForText("Start Shop")
        // J8: logout ends the session (POST auth/logout) and returns to Login.
        click("লগআউট")
        waitForText("পাসওয়ার্ড ভুলে গেছেন?")
        assertNull(container.authRepository.sessionState.value)
    }

    @Test
    fun restoredSessionOpensHomeWithTodaysStatsAndItsMenuOpensEveryScreen() {
        val (orgId, branchId) = newShop()
        val customer = runBlocking { container.masterDataRepository.createCustomer(orgId, "Karim").getOrThrow() }
        creditSale(orgId, branchId, stockedProduct(orgId, branchId, 10.0), customer, qty = 2)
        val scenario = launchApp()
        // J1: a stored session with an active organization goes straight to Home.
        waitForText("Ops Shop")
        // J8: the recent sale and today's dashboard report: profit 2 x (50 - 30).
        waitForText("Karim")
        waitForText("৳ 40")
        // Every entry of Home's menu opens its screen (Home leaves), and Back returns to Home.
        MENU.forEach { label ->
            openFromHomeMenu(label)
            waitFor { rule.onAllNodesWithContentDescription("লগআউট").fetchSemanticsNodes().isEmpty() }
            // No route pattern reaches a screen as its argument (Products' "{barcode}" opened its add dialog).
            assertTrue(label, rule.screenTexts().none { Regex("\\{\\w+\\}").containsMatchIn(it) })
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitForText("লগআউট")
        }
    }

    @Test
    fun updateCheckAtStartShowsTheDialogAndHomesManualCheckSaysUpToDate() {
        signUpWithOrganization()
        server.latestVersionCode = 9
        server.latestVersionName = "1.2.0"
        try {
            launchApp()
            // J9: the check at start finds build 9 and shows the dialog; its button opens the download.
            waitForText("Version 1.2.0 is available")
            click("আপডেট করুন")
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
            click("পরে")
        } finally {
            server.latestVersionCode = 8
            server.latestVersionName = "1.1.0"
        }
        click("আপডেট চেক")
        waitFor { ShadowToast.getTextOfLatestToast() == "আপনি সর্বশেষ ভার্সন ব্যবহার করছেন (v1.1.0)" }
    }

    companion object {
        /** Home's menu (More tab): every screen that has no argument in its route. */
        val MENU = listOf(
            "নতুন বিক্রি (POS)", "বিক্রির তালিকা", "পণ্য", "ক্যাটাগরি", "পণ্য আর্কাইভ", "ইনভেন্টরি",
            "স্টক আউট ও ট্রান্সফার", "বারকোড লেবেল", "গ্রাহক", "হিসাবের খাতা", "সাপ্লায়ার", "সাপ্লায়ার আর্কাইভ",
            "ক্রয়", "খরচ", "খরচের ক্যাটাগরি", "ঋণ", "মূলধন", "জার্নাল", "লেজার স্টেটমেন্ট", "হিসাবের তালিকা",
            "ট্রায়াল ব্যালেন্স", "ড্যাশবোর্ড রিপোর্ট", "আর্থিক রিপোর্ট", "সাবস্ক্রিপশন", "টিম", "শাখা",
            "প্রতিষ্ঠানের সেটিংস", "প্রতিষ্ঠান পরিবর্তন", "সিঙ্ক", "নোটিফিকেশন",
        )
    }
}
