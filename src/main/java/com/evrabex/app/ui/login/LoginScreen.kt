/*
 * Renders sign-in, registration, the registration OTP check and the forgot-password steps from one
 * LoginUiState collected from LoginViewModel, and sends every edit and button press back to the
 * view model as a method reference or lambda. LoginScreen picks one content section with a when
 * chain checked in a fixed order: forgot-password, then OTP wait, then sign-up, then sign-in, so
 * if several flags are true the earliest one wins. The private helpers LoginField, PasswordField
 * and SubmitButton give every form the same error display, password masking and loading spinner.
 * Google sign-in runs in a coroutine scoped to the sign-in section; it gets an ID token from
 * Credential Manager and passes either the token or an error message to the view model.
 */
package com.evrabex.app.ui.login

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.launch

/**
 * Sign-in, registration with its OTP step, and the forgot-password steps, all from one
 * LoginViewModel. onLoginSuccess runs once the view model reports loginSuccess.
 */
@Composable
fun LoginScreen(
    vm: LoginViewModel,
    onLoginSuccess: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates made while the screen is in the background show up when it returns.
    val state by vm.uiState.collectAsStateWithLifecycle()

    // Keyed on loginSuccess, the effect restarts only when the flag changes, so onLoginSuccess
    // runs on a false-to-true change and not on every recomposition; it runs again if the screen
    // re-enters composition with the flag still true.
    LaunchedEffect(state.loginSuccess) {
        if (state.loginSuccess) onLoginSuccess()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("EvraBex", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            // The title uses the same order of flags as the content below, so the heading always
            // matches the form that is shown.
            Text(
                text = when {
                    state.showForgotPassword -> "পাসওয়ার্ড পুনরুদ্ধার"
                    state.waitingForOtp -> "ইমেইল যাচাই"
                    state.isSignUpForm -> "নতুন অ্যাকাউন্ট খুলুন"
                    else -> "লগইন করুন"
                },
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )

            // Error and success messages are read separately, so both lines appear if the view
            // model sets both.
            state.errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            state.successMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, textAlign = TextAlign.Center)
            }

            when {
                // showForgotPassword is tested before waitingForOtp, so opening the forgot flow
                // during the registration OTP wait hides the OTP form without clearing its state.
                state.showForgotPassword -> ForgotPasswordContent(state, vm)
                state.waitingForOtp -> RegisterOtpContent(state, vm)
                state.isSignUpForm -> SignUpContent(state, vm)
                else -> SignInContent(state, vm)
            }
        }
    }
}

@Composable
private fun SignInContent(state: LoginUiState, vm: LoginViewModel) {
    // The context is read during composition because a composition local cannot be read inside the
    // click lambda; the coroutine below reuses it.
    val context = LocalContext.current
    // Tied to SignInContent, this scope cancels a pending Google request when the sign-in section
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The system property evrabex.googleWebClientId (set for local runs and tests) overrides the build's id.
    val webClientId = System.getProperty("evrabex.googleWebClientId") ?: stringResource(R.string.google_web_client_id)

    LoginField(state.email, vm::onEmailChanged, "ইমেইল", state.emailError, keyboardType = KeyboardType.Email)
    PasswordField(state.password, vm::onPasswordChanged, "পাসওয়ার্ড", state.passwordError, state.isPasswordVisible, vm::togglePasswordVisibility)
    // Setting showForgotPassword in the view model makes LoginScreen switch to
    // ForgotPasswordContent on the next state.
    TextButton(onClick = vm::openForgotPassword, modifier = Modifier.fillMaxWidth()) {
        Text("পাসওয়ার্ড ভুলে গেছেন?")
    }
    // Whether the button can be pressed comes only from isSubmitEnabled; isLoading just swaps the
    // label for a spinner, so the view model must clear isSubmitEnabled itself to block a second
    // submit.
    SubmitButton("লগইন", state.isLoading, state.isSubmitEnabled, vm::submitLogin)
    // The Google button is gated only by isLoading, not by isSubmitEnabled, so it works while the
    // email and password fields are empty.
    OutlinedButton(
        onClick = { scope.launch { requestGoogleIdToken(context, webClientId, vm) } },
        enabled = !state.isLoading,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Google দিয়ে লগইন করুন")
    }
    TextButton(onClick = { vm.setSignUpMode(true) }) {
        Text("অ্যাকাউন্ট নেই? রেজিস্টার করুন")
    }
}

/**
 * Asks the Credential Manager for a Google ID token and hands it to the view model; any failure
 * (no provider, cancelled, no account) goes to onGoogleSignInError.
 */
private suspend fun requestGoogleIdToken(context: Context, webClientId: String, vm: LoginViewModel) {
    try {
        // setFilterByAuthorizedAccounts(false) lets the user pick any Google account on the
        // device, not only ones already used with this app, and setServerClientId makes the
        // token's audience that web client id.
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(
                GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(webClientId)
                    .build()
            )
            .build()
        // getCredential suspends until the user picks an account or the request fails;
        // cancellation and a missing credential are thrown as exceptions and caught below.
        val result = CredentialManager.create(context).getCredential(context, request)
        // createFrom parses the returned credential's data bundle and throws if it does not hold
        // Google ID token data, which also lands in the catch.
        vm.submitGoogleIdToken(GoogleIdTokenCredential.createFrom(result.credential.data).idToken)
    } catch (e: Exception) {
        // localizedMessage can be null, in which case the fixed fallback text is reported.
        vm.onGoogleSignInError(e.localizedMessage ?: "Google লগইন ব্যর্থ হয়েছে")
    }
}

@Composable
private fun SignUpContent(state: LoginUiState, vm: LoginViewModel) {
    // Registration keeps its own email, password and error fields, separate from sign-in, so
    // switching modes keeps what was typed in each form.
    LoginField(state.storeName, vm::onStoreNameChanged, "দোকান বা ব্যবসার নাম", state.storeNameError)
    LoginField(state.ownerName, vm::onOwnerNameChanged, "আপনার নাম", state.ownerNameError)
    LoginField(state.registerEmail, vm::onRegisterEmailChanged, "ইমেইল", state.registerEmailError, keyboardType = KeyboardType.Email)
    PasswordField(
        state.registerPassword, vm::onRegisterPasswordChanged, "পাসওয়ার্ড", state.registerPasswordError,
        state.isRegisterPasswordVisible, vm::toggleRegisterPasswordVisibility,
    )
    // The confirm field has its own visibility flag, so revealing one password does not reveal the
    // other.
    PasswordField(
        state.registerConfirmPassword, vm::onRegisterConfirmPasswordChanged, "পাসওয়ার্ড নিশ্চিত করুন",
        state.registerConfirmPasswordError, state.isRegisterConfirmPasswordVisible, vm::toggleRegisterConfirmPasswordVisibility,
    )
    SubmitButton("রেজিস্টার", state.isLoading, state.isSubmitEnabled, vm::submitRegister)
    // Only the mode flag changes, so the registration inputs held in state are still there if the
    // user comes back.
    TextButton(onClick = { vm.setSignUpMode(false) }) {
        Text("অ্যাকাউন্ট আছে? লগইন করুন")
    }
}

@Composable
private fun RegisterOtpContent(state: LoginUiState, vm: LoginViewModel) {
    // KeyboardType.Number only picks the on-screen keyboard; it does not stop other characters, so
    // any filtering belongs in onOtpCodeChanged.
    LoginField(state.otpCode, vm::onOtpCodeChanged, "ওটিপি কোড", state.otpErrorMessage, keyboardType = KeyboardType.Number)
    SubmitButton("যাচাই করুন", state.isLoading, state.isSubmitEnabled, vm::submitOtp)
    Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
        TextButton(onClick = vm::cancelOtpStep) { Text("ফিরে যান") }
        // Disabled while isResendingOtp is true, so a second tap cannot start another send before
        // the first finishes.
        TextButton(onClick = vm::resendOtp, enabled = !state.isResendingOtp) {
            Text(if (state.isResendingOtp) "পাঠানো হচ্ছে..." else "ওটিপি আবার পাঠান")
        }
    }
}

@Composable
private fun ForgotPasswordContent(state: LoginUiState, vm: LoginViewModel) {
    // The when covers every ForgotPasswordStep, so adding a step to the enum will not compile
    // until a branch is added here.
    when (state.forgotStep) {
        ForgotPasswordStep.REQUEST_OTP -> {
            LoginField(state.forgotEmail, vm::onForgotEmailChanged, "ইমেইল", state.forgotEmailError, keyboardType = KeyboardType.Email)
            SubmitButton("ওটিপি পাঠান", state.isLoading, state.isSubmitEnabled, vm::submitForgotRequestOtp)
        }
        ForgotPasswordStep.VERIFY_OTP -> {
            // Shows the address entered in the REQUEST_OTP step, read from the same state field.
            Text("${state.forgotEmail} এ পাঠানো ৬-সংখ্যার কোডটি লিখুন", fontSize = 13.sp)
            LoginField(state.forgotOtp, vm::onForgotOtpChanged, "ওটিপি কোড", state.forgotOtpError, keyboardType = KeyboardType.Number)
            SubmitButton("যাচাই করুন", state.isLoading, state.isSubmitEnabled, vm::submitForgotVerifyOtp)
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                // Going back to REQUEST_OTP only changes the step, so forgotEmail still holds the
                // old address for editing.
                TextButton(onClick = { vm.setForgotStep(ForgotPasswordStep.REQUEST_OTP) }) { Text("ইমেইল বদলান") }
                // Enabled only when the cooldown has reached 0 and no resend is running; for
                // example, with forgotCooldownSeconds = 30 the button is disabled and its label
                // shows 30s, and the countdown itself is driven by the view model.
                TextButton(
                    onClick = vm::resendForgotOtp,
                    enabled = state.forgotCooldownSeconds == 0 && !state.isResendingForgotOtp,
                ) {
                    Text(
                        if (state.forgotCooldownSeconds > 0) "আবার পাঠান (${state.forgotCooldownSeconds}s)"
                        else "ওটিপি আবার পাঠান"
                    )
                }
            }
        }
        ForgotPasswordStep.NEW_PASSWORD -> {
            PasswordField(
                state.newPassword, vm::onNewPasswordChanged, "নতুন পাসওয়ার্ড", state.newPasswordError,
                state.isNewPasswordVisible, vm::toggleNewPasswordVisibility,
            )
            PasswordField(
                state.confirmNewPassword, vm::onConfirmNewPasswordChanged, "নতুন পাসওয়ার্ড নিশ্চিত করুন",
                state.confirmNewPasswordError, state.isConfirmNewPasswordVisible, vm::toggleConfirmNewPasswordVisibility,
            )
            SubmitButton("পাসওয়ার্ড পরিবর্তন করুন", state.isLoading, state.isSubmitEnabled, vm::submitResetPassword)
        }
        ForgotPasswordStep.SUCCESS -> {
            // SUCCESS has no submit button; the shared back-to-login button below is its only
            // action.
            Text("আপনার পাসওয়ার্ড পরিবর্তন হয়েছে। নতুন পাসওয়ার্ড দিয়ে লগইন করুন।", textAlign = TextAlign.Center)
        }
    }
    // Drawn after every step, including SUCCESS, so the user can leave the flow at any point.
    TextButton(onClick = vm::closeForgotPassword) {
        Text("লগইনে ফিরে যান")
    }
}

@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: String?,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    // error?.let { { Text(it) } } gives a composable lambda only when there is an error, and null
    // otherwise, so isError and the supporting line both follow the same null check.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = visualTransformation,
        trailingIcon = trailingIcon,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: String?,
    visible: Boolean,
    onToggleVisibility: () -> Unit,
) {
    // Masking changes only how the text is displayed; the value passed to onValueChange is the
    // real, unmasked input.
    LoginField(
        value, onValueChange, label, error,
        keyboardType = KeyboardType.Password,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = onToggleVisibility) {
                // The icon shows the action a tap will take: VisibilityOff while the password is
                // shown, Visibility while it is hidden.
                Icon(
                    if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (visible) "পাসওয়ার্ড লুকান" else "পাসওয়ার্ড দেখুন",
                )
            }
        },
    )
}

@Composable
private fun SubmitButton(text: String, isLoading: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The 18 dp spinner replaces the label inside a full-width button, so the button keeps its
    // width while loading.
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        if (isLoading) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        else Text(text)
    }
}
