/*
 * Runs the sign-in paths from the app's launch through the full UI: registering with an emailed
 * OTP, resetting a forgotten password, and Google sign-in. OTPs are read back from the server by
 * email, and GoogleSignInStandIn.account sets which account the sign-in returns, or none. The last
 * test drives LoginViewModel alone, checking its field checks and step rules without a screen.
 * Tests that start from an existing account clear the session first, so the app opens at login.
 */
package com.evrabex.app.ui.login

import androidx.compose.ui.test.onNodeWithText
import com.evrabex.app.ui.AppUiTest
import com.evrabex.app.testsupport.TEST_PASSWORD
import com.evrabex.app.testsupport.signUpWithOrganization
import com.evrabex.app.testsupport.uniqueEmail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import signin.GoogleSignInStandIn

/** Registration, password reset and Google sign-in from the app's start, then LoginViewModel's rules. */
@Config(qualifiers = "w411dp-h891dp")
class LoginFlowTest : AppUiTest() {

    /**
     * Launches the app and waits for the forgot-password link, which shows the login screen is up.
     */
    private fun startAtLogin() {
        launchApp()
        waitForText("পাসওয়ার্ড ভুলে গেছেন?")
    }

    @Test
    fun registerVerifiesTheEmailedOtpAndOpensHomeOfTheNewShop() {
        val email = uniqueEmail()
        startAtLogin()
        click("অ্যাকাউন্ট নেই? রেজিস্টার করুন")
        type("দোকান বা ব্যবসার নাম", "Rahim Store")
        type("আপনার নাম", "Rahim")
        type("ইমেইল", email)
        type("পাসওয়ার্ড", TEST_PASSWORD)
        type("পাসওয়ার্ড নিশ্চিত করুন", TEST_PASSWORD)
        click("রেজিস্টার")
        waitForText("যাচাইকরণ ওটিপি কোডটি $email এ পাঠানো হয়েছে।")
        click("ওটিপি আবার পাঠান")
        waitForText("নতুন ওটিপি কোড পুনরায় পাঠানো হয়েছে।")
        // The server keeps the OTP it sent, so the test types the real code.
        type("ওটিপি কোড", server.otpFor(email)!!)
        click("যাচাই করুন")
        // verify-email-otp, login and POST organizations, then Home of the new organization.
        waitForText("লগআউট")
        rule.onNodeWithText("Rahim Store").assertExists()
    }

    @Test
    fun forgotPasswordRequestsVerifiesAndSetsANewPasswordThenSignsIn() {
        val (email, _) = signUpWithOrganization("Reset Shop")
        // Signing up leaves a session, which is cleared so the app starts at login.
        container.authRepository.clearSession()
        startAtLogin()
        type("ইমেইল", email)
        click("পাসওয়ার্ড ভুলে গেছেন?")
        click("ওটিপি পাঠান")
        waitForText("আপনার ইমেইলে ৬-সংখ্যার ওটিপি কোড পাঠানো হয়েছে।")
        waitForText("আবার পাঠান (", substring = true)   // the 60 s cooldown
        type("ওটিপি কোড", server.otpFor(email)!!)
        click("যাচাই করুন")
        // A five-character password is refused, because at least eight are needed.
        type("নতুন পাসওয়ার্ড", "short")
        click("পাসওয়ার্ড পরিবর্তন করুন")
        waitForText("পাসওয়ার্ড অন্তত ৮ অক্ষরের হতে হবে।")
        // replace = true overwrites the earlier text rather than appending to it.
        type("নতুন পাসওয়ার্ড", "NewSecret456!", replace = true)
        type("নতুন পাসওয়ার্ড নিশ্চিত করুন", "Other456!")
        click("পাসওয়ার্ড পরিবর্তন করুন")
        waitForText("পাসওয়ার্ড দুটি মিলছে না।")
        type("নতুন পাসওয়ার্ড নিশ্চিত করুন", "NewSecret456!", replace = true)
        click("পাসওয়ার্ড পরিবর্তন করুন")
        waitForText("আপনার পাসওয়ার্ড পরিবর্তন হয়েছে। নতুন পাসওয়ার্ড দিয়ে লগইন করুন।")
        click("লগইনে ফিরে যান")
        // The login email is prefilled; the new password signs in.
        waitForText(email)
        type("পাসওয়ার্ড", "NewSecret456!")
        click("লগইন")
        waitForText("Reset Shop")
    }

    @Test
    fun googleButtonSignsAnExistingOwnerInAndShowsTheServicesRefusal() {
        val (email, _) = signUpWithOrganization("Google Shop")
        container.authRepository.clearSession()
        startAtLogin()
        // No Google account on the device: the sign-in service refuses, onGoogleSignInError shows it.
        GoogleSignInStandIn.account = null
        click("Google দিয়ে লগইন করুন")
        waitForText("No Google account on this device")
        // The owner's account: its ID token goes to POST auth/google, which finds the owner by email.
        GoogleSignInStandIn.account = GoogleSignInStandIn.Account(email, "Owner")
        click("Google দিয়ে লগইন করুন")
        waitForText("লগআউট")
        rule.onNodeWithText("Google Shop").assertExists()
    }

    @Test
    fun loginRegisterOtpAndResetRules() {
        // No UI here; the ViewModel is built from its Factory over the auth repository.
        val vm = LoginViewModel.Factory(container.authRepository).create(LoginViewModel::class.java)
        val s = { vm.uiState.value }
        assertFalse(s().isSubmitEnabled)
        vm.submitLogin()   // every check runs: both fields flagged at once
        assertEquals("ইমেইল অ্যাড্রেস লিখুন", s().emailError)
        assertEquals("পাসওয়ার্ড লিখুন", s().passwordError)
        // " owner@shop " is refused as an invalid email.
        vm.onEmailChanged(" owner@shop ")
        vm.submitLogin()
        assertEquals("সঠিক ইমেইল অ্যাড্রেস প্রদান করুন", s().emailError)

        vm.setSignUpMode(true)
        // Switching to sign-up clears the login errors.
        assertNull(s().emailError)
        // " A " leaves one character once trimmed and is refused, "Bo" passes at two characters, a
        // seven-digit password is refused, and a confirmation that differs is flagged.
        vm.onStoreNameChanged(" A ")
        vm.onOwnerNameChanged("Bo")
        vm.onRegisterEmailChanged("bo@shop.test")
        vm.onRegisterPasswordChanged("1234567")
        vm.onRegisterConfirmPasswordChanged("12345678")
        vm.submitRegister()
        assertEquals("দোকান বা ব্যবসার নাম কমপক্ষে ২ অক্ষরের হতে হবে", s().storeNameError)
        assertNull(s().ownerNameError)
        assertNull(s().registerEmailError)
        assertEquals("পাসওয়ার্ড কমপক্ষে ৮ অক্ষরের হতে হবে", s().registerPasswordError)
        assertEquals("পাসওয়ার্ড দুটি মিলছে না", s().registerConfirmPasswordError)
        // Failed checks keep the flow from reaching the OTP step.
        assertFalse(s().waitingForOtp)

        // OTP step: more than six characters is dropped whole; no registered user id is refused.
        vm.onOtpCodeChanged("1234567")
        assertEquals("", s().otpCode)
        // The seven-character code was dropped, so the OTP is empty and is refused.
        vm.submitOtp()
        assertEquals("দয়া করে ওটিপি কোডটি লিখুন", s().otpErrorMessage)
        vm.onOtpCodeChanged("123456")
        // Six digits pass, but no registration ran, so there is no user id to verify against.
        vm.submitOtp()
        assertEquals("ইউজার আইডি পাওয়া যায়নি, পুনরায় রেজিস্ট্রেশন করুন", s().errorMessage)

        // Reset steps: the login email is prefilled, the OTP keeps six digits, a reset needs a token.
        vm.openForgotPassword()
        // The forgot-password email is copied from the login field as typed, spaces included.
        assertEquals(" owner@shop ", s().forgotEmail)
        vm.submitForgotRequestOtp()
        assertEquals("সঠিক ইমেইল অ্যাড্রেস প্রদান করুন", s().forgotEmailError)
        vm.onForgotEmailChanged("  ")
        vm.submitForgotRequestOtp()
        assertEquals("দয়া করে সঠিক ইমেইল অ্যাড্রেস লিখুন।", s().forgotEmailError)
        vm.onForgotOtpChanged("12a3-4567")
        // Non-digits are stripped and the rest capped at six: "12a3-4567" keeps 1234567 and
        // becomes 123456.
        assertEquals("123456", s().forgotOtp)
        // "12a3" leaves only 123, fewer than six digits, so verifying is refused.
        vm.onForgotOtpChanged("12a3")
        vm.submitForgotVerifyOtp()
        assertEquals("দয়া করে ৬-সংখ্যার সঠিক ওটিপি কোড লিখুন।", s().forgotOtpError)
        // No OTP was verified, so there is no reset token.
        vm.submitResetPassword()
        assertEquals("রিসেট টোকেন পাওয়া যায়নি, অনুগ্রহ করে পুনরায় চেষ্টা করুন", s().errorMessage)
        assertTrue(s().isSubmitEnabled)
    }
}
