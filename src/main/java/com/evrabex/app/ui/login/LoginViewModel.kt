/*
 * Holds all login, Google sign-in, registration with email OTP, and forgot-password state in one
 * immutable LoginUiState, published as a read-only StateFlow. UI handlers replace that state
 * through copy-based updates, and each submit method validates a snapshot before it launches a
 * coroutine in viewModelScope that calls AuthRepository. Each submit sets isLoading before its
 * repository call, and a later submit returns early while isLoading is set, so only one such
 * request runs at a time. Registration leads to OTP verification, then a login with the
 * registration credentials, then organization creation; forgot-password steps through
 * ForgotPasswordStep with a shared countdown job.
 */
package com.evrabex.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.domain.repository.AuthRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * LOGIN AUTHENTICATION ENGINE
 * Manages client-side validation and dispatches server authorization triggers.
 */
class LoginViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Single source of truth for the screen; every method changes it through update so each change
     * is an atomic copy of the whole state.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    // Simple email format check
    private val emailRegex = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$".toRegex()

    /**
     * Toggles between standard Login and Registration workspace modes
     */
    fun setSignUpMode(isSignUp: Boolean) {
        // Clears all messages and leaves the OTP step, but keeps typed field text and
        // registeredUserId, so switching modes back and forth does not erase input.
        _uiState.update {
            it.copy(
                isSignUpForm = isSignUp,
                errorMessage = null,
                successMessage = null,
                emailError = null,
                passwordError = null,
                storeNameError = null,
                ownerNameError = null,
                registerEmailError = null,
                registerPasswordError = null,
                registerConfirmPasswordError = null,
                waitingForOtp = false,
                otpErrorMessage = null
            )
        }
    }

    /**
     * Updates email text and clears active field warnings
     */
    fun onEmailChanged(newEmail: String) {
        // Clears the general errorMessage as well, so a server error from a failed submit
        // disappears as soon as the user edits the field.
        _uiState.update { 
            it.copy(email = newEmail, emailError = null, errorMessage = null) 
        }
    }

    /**
     * Updates password text and clears active field warnings
     */
    fun onPasswordChanged(newPassword: String) {
        _uiState.update { 
            it.copy(password = newPassword, passwordError = null, errorMessage = null) 
        }
    }

    /**
     * Toggles password text contrast visibility
     */
    fun togglePasswordVisibility() {
        _uiState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }
    }

    /**
     * Validates inputs, then logs in through the repository.
     */
    fun submitLogin() {
        // Snapshot taken once; validation and the later repository call both use these values, so
        // edits made after this point are not sent.
        val currentState = _uiState.value
        if (currentState.isLoading) return
        
        var isValid = true
        var emailErr: String? = null
        var passErr: String? = null

        val trimmedEmail = currentState.email.trim()
        if (trimmedEmail.isEmpty()) {
            emailErr = "ইমেইল অ্যাড্রেস লিখুন"
            isValid = false
        } else if (!emailRegex.matches(trimmedEmail)) {
            emailErr = "সঠিক ইমেইল অ্যাড্রেস প্রদান করুন"
            isValid = false
        }

        // Login only checks that the password is non-empty; the 8-character minimum applies only
        // to registration and reset.
        if (currentState.password.isEmpty()) {
            passErr = "পাসওয়ার্ড লিখুন"
            isValid = false
        }

        // Both field errors are written in one update, so a field that passed gets null and loses
        // any earlier warning.
        if (!isValid) {
            _uiState.update {
                it.copy(emailError = emailErr, passwordError = passErr)
            }
            return
        }

        // Validation passed; log in
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher in immediate mode, so when called from
            // the main thread this update runs before launch returns, and a second tap then sees
            // isLoading and returns.
            _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
            
            val result = authRepository.login(trimmedEmail, currentState.password)
            
            result.onSuccess {
                _uiState.update { 
                    it.copy(isLoading = false, loginSuccess = true) 
                }
            }.onFailure { err ->
                _uiState.update { 
                    // The exception's localized message wins; the fixed text is used only when
                    // that message is null.
                    it.copy(
                        isLoading = false, 
                        errorMessage = err.localizedMessage ?: "ইমেইল অথবা পাসওয়ার্ড সঠিক নয়"
                    ) 
                }
            }
        }
    }

    /**
     * Submits a Google ID token to the auth backend and updates state success parameters.
     */
    fun submitGoogleIdToken(idToken: String) {
        // No local validation here; the token is passed to the repository as given, and only the
        // isLoading guard prevents overlapping calls.
        if (_uiState.value.isLoading) return
        
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
            
            val result = authRepository.loginWithGoogle(idToken)
            
            result.onSuccess {
                _uiState.update { 
                    it.copy(isLoading = false, loginSuccess = true) 
                }
            }.onFailure { err ->
                _uiState.update { 
                    it.copy(
                        isLoading = false, 
                        errorMessage = err.localizedMessage ?: "Google লগইন ব্যর্থ হয়েছে"
                    ) 
                }
            }
        }
    }

    /**
     * Flags an error message during the Google SDK authentication initiation or completion.
     */
    fun onGoogleSignInError(message: String) {
        // Also clears isLoading, so a sign-in SDK failure cannot leave the screen stuck in a
        // loading state.
        _uiState.update { 
            it.copy(errorMessage = message, isLoading = false) 
        }
    }

    // --- REGISTRATION SETTERS ---

    fun onStoreNameChanged(newName: String) {
        // Each registration setter clears only its own field error plus the general errorMessage,
        // leaving other fields' warnings visible.
        _uiState.update { it.copy(storeName = newName, storeNameError = null, errorMessage = null) }
    }

    fun onOwnerNameChanged(newName: String) {
        _uiState.update { it.copy(ownerName = newName, ownerNameError = null, errorMessage = null) }
    }

    fun onRegisterEmailChanged(newEmail: String) {
        _uiState.update { it.copy(registerEmail = newEmail, registerEmailError = null, errorMessage = null) }
    }

    fun onRegisterPasswordChanged(newPassword: String) {
        _uiState.update { it.copy(registerPassword = newPassword, registerPasswordError = null, errorMessage = null) }
    }

    fun onRegisterConfirmPasswordChanged(newPassword: String) {
        _uiState.update { it.copy(registerConfirmPassword = newPassword, registerConfirmPasswordError = null, errorMessage = null) }
    }

    fun toggleRegisterPasswordVisibility() {
        _uiState.update { it.copy(isRegisterPasswordVisible = !it.isRegisterPasswordVisible) }
    }

    fun toggleRegisterConfirmPasswordVisibility() {
        _uiState.update { it.copy(isRegisterConfirmPasswordVisible = !it.isRegisterConfirmPasswordVisible) }
    }

    /**
     * Unlike login, every check below runs even after one fails, so all registration errors appear
     * together.
     */
    fun submitRegister() {
        val currentState = _uiState.value
        if (currentState.isLoading) return

        var isValid = true
        var storeNameErr: String? = null
        var ownerNameErr: String? = null
        var emailErr: String? = null
        var passErr: String? = null
        var confirmPassErr: String? = null

        // Names and email are trimmed before length checks. Example: "  A " trims to "A", length
        // 1, which fails the 2-character minimum.
        val trimmedStoreName = currentState.storeName.trim()
        val trimmedOwnerName = currentState.ownerName.trim()
        val trimmedEmail = currentState.registerEmail.trim()
        val password = currentState.registerPassword
        // The confirm check compares raw strings independently of the length check, so a
        // 5-character password typed twice gets only the length error, while a mismatch flags the
        // confirm field too.
        val confirmPassword = currentState.registerConfirmPassword

        // Local Org Validation (at least 2 characters)
        if (trimmedStoreName.length < 2) {
            storeNameErr = "দোকান বা ব্যবসার নাম কমপক্ষে ২ অক্ষরের হতে হবে"
            isValid = false
        }

        // Local Owner Validation (at least 2 characters)
        if (trimmedOwnerName.length < 2) {
            ownerNameErr = "আপনার নাম কমপক্ষে ২ অক্ষরের হতে হবে"
            isValid = false
        }

        // Local Email Check
        if (trimmedEmail.isEmpty() || !emailRegex.matches(trimmedEmail)) {
            emailErr = "সঠিক ইমেইল অ্যাড্রেস প্রদান করুন"
            isValid = false
        }

        // Local Password Check (at least 8 characters)
        if (password.length < 8) {
            passErr = "পাসওয়ার্ড কমপক্ষে ৮ অক্ষরের হতে হবে"
            isValid = false
        }

        // Local Confirm Password Check
        if (password != confirmPassword) {
            confirmPassErr = "পাসওয়ার্ড দুটি মিলছে না"
            isValid = false
        }

        // Every error slot is overwritten, including nulls, which clears warnings for fields that
        // now pass.
        if (!isValid) {
            _uiState.update {
                it.copy(
                    storeNameError = storeNameErr,
                    ownerNameError = ownerNameErr,
                    registerEmailError = emailErr,
                    registerPasswordError = passErr,
                    registerConfirmPasswordError = confirmPassErr
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }

            // The store name is not sent here; it stays in state and is used only later by
            // submitOtp to create the organization.
            val result = authRepository.register(
                trimmedOwnerName,
                trimmedEmail,
                password
            )

            // Moves to the OTP step, stores the user id needed by submitOtp and resendOtp, and
            // clears any OTP typed earlier.
            result.onSuccess { response ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        waitingForOtp = true,
                        registeredUserId = response.userId,
                        otpCode = "",
                        otpErrorMessage = null,
                        successMessage = "যাচাইকরণ ওটিপি কোডটি $trimmedEmail এ পাঠানো হয়েছে।"
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = err.localizedMessage ?: "Registration failed"
                    )
                }
            }
        }
    }

    // --- OTP VERIFICATION METHODS ---

    /**
     * Updates OTP input safely, limiting to 6 characters
     */
    fun onOtpCodeChanged(newOtp: String) {
        // Input longer than 6 characters is dropped whole rather than truncated, so pasting
        // "1234567" leaves the previous value unchanged; non-digits are not filtered here.
        if (newOtp.length <= 6) {
            _uiState.update {
                it.copy(otpCode = newOtp, errorMessage = null, otpErrorMessage = null)
            }
        }
    }

    /**
     * Verifies the email OTP, then logs the user in with the registration credentials
     * and creates the organization.
     */
    fun submitOtp() {
        val currentState = _uiState.value
        if (currentState.isLoading) return

        // The empty-OTP check runs before the user id check, so with both missing the user sees
        // the OTP field error.
        val userId = currentState.registeredUserId
        val otp = currentState.otpCode.trim()

        if (otp.isEmpty()) {
            _uiState.update {
                it.copy(otpErrorMessage = "দয়া করে ওটিপি কোডটি লিখুন")
            }
            return
        }
        // registeredUserId is set only by a successful submitRegister, so a blank id means
        // registration did not complete in this ViewModel.
        if (userId.isNullOrBlank()) {
            _uiState.update {
                it.copy(errorMessage = "ইউজার আইডি পাওয়া যায়নি, পুনরায় রেজিস্ট্রেশন করুন")
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(isLoading = true, errorMessage = null, successMessage = null, otpErrorMessage = null)
            }

            // 1. Verify OTP
            val verifyResult = authRepository.verifyEmailOtp(userId, otp)
            // A failed verification stops the chain with waitingForOtp still true, so the user can
            // correct the code and submit again.
            if (verifyResult.isFailure) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = verifyResult.exceptionOrNull()?.localizedMessage ?: "ওটিপি যাচাইকরণ ব্যর্থ হয়েছে"
                    )
                }
                return@launch
            }

            // 2. Log in with the registration credentials
            val loginResult = authRepository.login(currentState.registerEmail.trim(), currentState.registerPassword)
            // Uses the registration email and password from the snapshot taken when submitOtp was
            // called. If this login fails, the OTP has already been verified, and a retry repeats
            // verification first.
            if (loginResult.isFailure) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = loginResult.exceptionOrNull()?.localizedMessage ?: "লগইন ব্যর্থ হয়েছে"
                    )
                }
                return@launch
            }

            // 3. Create Organization
            val orgName = currentState.storeName.trim()
            // The organization name comes from the trimmed store name validated in submitRegister.
            val orgResult = authRepository.createOrganization(orgName)
            
            // A failed creation does not stop the flow; the organization list is fetched, its
            // result is ignored, and the code continues to set loginSuccess.
            if (orgResult.isFailure) {
                // If creation fails, refresh the organization list instead
                authRepository.fetchOrganizations()
            }

            // 4. Trigger navigation
            _uiState.update {
                // Reached whether or not organization creation succeeded, since only verify and
                // login failures return early.
                it.copy(isLoading = false, loginSuccess = true)
            }
        }
    }

    /**
     * Requests a fresh registration OTP; ignored while a resend is already in flight.
     */
    fun resendOtp() {
        // Without a user id from registration there is nothing to resend, so the call does
        // nothing.
        val userId = _uiState.value.registeredUserId ?: return
        // Guarded by its own isResendingOtp flag instead of isLoading, so a resend can run while
        // another submit is loading.
        if (_uiState.value.isResendingOtp) return

        viewModelScope.launch {
            _uiState.update { it.copy(isResendingOtp = true, errorMessage = null, successMessage = null) }
            authRepository.resendEmailOtp(userId).onSuccess {
                _uiState.update {
                    it.copy(
                        isResendingOtp = false,
                        successMessage = "নতুন ওটিপি কোড পুনরায় পাঠানো হয়েছে।"
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isResendingOtp = false,
                        errorMessage = err.localizedMessage ?: "Failed to resend OTP"
                    )
                }
            }
        }
    }

    /**
     * Leaves the pending OTP step and returns to the registration form input
     */
    fun cancelOtpStep() {
        // Keeps registeredUserId and otpCode, so the form returns with its values and a later
        // register call replaces the id.
        _uiState.update {
            it.copy(
                waitingForOtp = false,
                errorMessage = null,
                successMessage = null,
                otpErrorMessage = null
            )
        }
    }

    // --- FORGOT PASSWORD & RESET METHODS ---

    /**
     * Opens the forgot-password flow, prefilling the email from the login form when present
     */
    fun openForgotPassword() {
        // Stops any running countdown before forgotCooldownSeconds is reset to 0 below; without
        // the cancel, the old job would keep counting down into the fresh state.
        cooldownJob?.cancel()
        // Every wizard field is reset. forgotEmail takes the login email if it is non-blank,
        // otherwise it keeps the last forgot email, so a blank login box does not erase an earlier
        // entry.
        _uiState.update {
            it.copy(
                showForgotPassword = true,
                forgotStep = ForgotPasswordStep.REQUEST_OTP,
                errorMessage = null,
                successMessage = null,
                forgotEmail = if (it.email.isNotBlank()) it.email else it.forgotEmail,
                forgotEmailError = null,
                forgotOtp = "",
                forgotOtpError = null,
                resetToken = null,
                newPassword = "",
                newPasswordError = null,
                confirmNewPassword = "",
                confirmNewPasswordError = null,
                forgotCooldownSeconds = 0,
                isResendingForgotOtp = false
            )
        }
    }

    /**
     * Hide the forgot password screen, reset wizard step and errors
     */
    fun closeForgotPassword() {
        // Cancelling here ends the countdown, but forgotCooldownSeconds keeps its last value until
        // openForgotPassword resets it.
        cooldownJob?.cancel()
        // Only errors, messages and the step are reset; typed email, OTP and passwords stay until
        // the next openForgotPassword clears them.
        _uiState.update {
            it.copy(
                showForgotPassword = false,
                forgotStep = ForgotPasswordStep.REQUEST_OTP,
                errorMessage = null,
                successMessage = null,
                forgotEmailError = null,
                forgotOtpError = null,
                newPasswordError = null,
                confirmNewPasswordError = null
            )
        }
    }

    /**
     * Sets current step
     */
    fun setForgotStep(step: ForgotPasswordStep) {
        // Sets any step directly, with no check that tokens or inputs from earlier steps exist.
        _uiState.update { it.copy(forgotStep = step, errorMessage = null, successMessage = null) }
    }

    /**
     * Text listeners for forgot password inputs
     */
    fun onForgotEmailChanged(newEmail: String) {
        _uiState.update { it.copy(forgotEmail = newEmail, forgotEmailError = null, errorMessage = null) }
    }

    fun onForgotOtpChanged(newOtp: String) {
        // Keeps digits only and at most 6. Example: "12a3-4567" filters to "1234567" and takes
        // "123456".
        val cleanOtp = newOtp.filter { it.isDigit() }.take(6)
        _uiState.update { it.copy(forgotOtp = cleanOtp, forgotOtpError = null, errorMessage = null) }
    }

    fun onNewPasswordChanged(newPassword: String) {
        _uiState.update { it.copy(newPassword = newPassword, newPasswordError = null, errorMessage = null) }
    }

    fun onConfirmNewPasswordChanged(confirmPassword: String) {
        _uiState.update { it.copy(confirmNewPassword = confirmPassword, confirmNewPasswordError = null, errorMessage = null) }
    }

    fun toggleNewPasswordVisibility() {
        _uiState.update { it.copy(isNewPasswordVisible = !it.isNewPasswordVisible) }
    }

    fun toggleConfirmNewPasswordVisibility() {
        _uiState.update { it.copy(isConfirmNewPasswordVisible = !it.isConfirmNewPasswordVisible) }
    }

    /**
     * Submit forgot password email to request a reset OTP
     */
    fun submitForgotRequestOtp() {
        val currentState = _uiState.value
        if (currentState.isLoading) return

        // Empty and malformed emails get separate messages, and each failing check returns before
        // any network call.
        val trimmedEmail = currentState.forgotEmail.trim()
        if (trimmedEmail.isEmpty()) {
            _uiState.update { it.copy(forgotEmailError = "দয়া করে সঠিক ইমেইল অ্যাড্রেস লিখুন।") }
            return
        }
        if (!emailRegex.matches(trimmedEmail)) {
            _uiState.update { it.copy(forgotEmailError = "সঠিক ইমেইল অ্যাড্রেস প্রদান করুন") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }

            authRepository.requestPasswordReset(trimmedEmail).onSuccess {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        forgotStep = ForgotPasswordStep.VERIFY_OTP,
                        successMessage = "আপনার ইমেইলে ৬-সংখ্যার ওটিপি কোড পাঠানো হয়েছে।"
                    )
                }
                // Starts the 60-second countdown that blocks resendForgotOtp; it is started only
                // after a successful request.
                startCooldownTimer(60)
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = err.localizedMessage ?: "Failed to request password reset"
                    )
                }
            }
        }
    }

    /**
     * Verify OTP to retrieve the password reset token
     */
    fun submitForgotVerifyOtp() {
        val currentState = _uiState.value
        if (currentState.isLoading) return

        // Input is already limited to 6 digits by onForgotOtpChanged, so the length check below
        // passes only for exactly 6 digits.
        val otp = currentState.forgotOtp.trim()
        if (otp.length < 6) {
            _uiState.update { it.copy(forgotOtpError = "দয়া করে ৬-সংখ্যার সঠিক ওটিপি কোড লিখুন।") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }

            // The forgot email is read from the snapshot, and the returned token is stored for
            // submitResetPassword, which refuses to run without it.
            authRepository.verifyPasswordResetOtp(currentState.forgotEmail.trim(), otp).onSuccess { token ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        forgotStep = ForgotPasswordStep.NEW_PASSWORD,
                        resetToken = token,
                        errorMessage = null,
                        successMessage = null
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = err.localizedMessage ?: "Invalid or expired OTP"
                    )
                }
            }
        }
    }

    /**
     * Requests a new password reset OTP once the cooldown has elapsed
     */
    fun resendForgotOtp() {
        val currentState = _uiState.value
        // Uses the cooldown and its own resend flag rather than isLoading, so a resend is allowed
        // only once the countdown reaches 0.
        if (currentState.forgotCooldownSeconds > 0 || currentState.isResendingForgotOtp) return

        viewModelScope.launch {
            _uiState.update { it.copy(isResendingForgotOtp = true, errorMessage = null, successMessage = null) }
            // Resends to the current forgot email without re-running the regex check done in
            // submitForgotRequestOtp.
            authRepository.requestPasswordReset(currentState.forgotEmail.trim()).onSuccess {
                _uiState.update {
                    it.copy(
                        isResendingForgotOtp = false,
                        successMessage = "নতুন ওটিপি কোড পুনরায় পাঠানো হয়েছে।"
                    )
                }
                startCooldownTimer(60)
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isResendingForgotOtp = false,
                        errorMessage = err.localizedMessage ?: "Failed to resend OTP"
                    )
                }
            }
        }
    }

    /**
     * Final step: update password using reset token
     */
    fun submitResetPassword() {
        val currentState = _uiState.value
        if (currentState.isLoading) return

        val token = currentState.resetToken
        // Checks run in order: token, length, then match. Each returns on failure, so only the
        // first problem is shown at a time.
        if (token.isNullOrBlank()) {
            _uiState.update {
                it.copy(errorMessage = "রিসেট টোকেন পাওয়া যায়নি, অনুগ্রহ করে পুনরায় চেষ্টা করুন")
            }
            return
        }

        // Verify strength
        if (currentState.newPassword.length < 8) {
            _uiState.update {
                it.copy(newPasswordError = "পাসওয়ার্ড অন্তত ৮ অক্ষরের হতে হবে।")
            }
            return
        }

        // Verify confirmation match
        if (currentState.newPassword != currentState.confirmNewPassword) {
            _uiState.update {
                it.copy(confirmNewPasswordError = "পাসওয়ার্ড দুটি মিলছে না।")
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }

            // The new password is sent untrimmed, matching the raw-string length and match checks
            // above.
            authRepository.confirmPasswordReset(token, currentState.newPassword).onSuccess {
                _uiState.update {
                    // Success also copies forgotEmail into the login email and clears the login
                    // password, so returning to login starts with the recovered account.
                    it.copy(
                        isLoading = false,
                        forgotStep = ForgotPasswordStep.SUCCESS,
                        errorMessage = null,
                        successMessage = null,
                        email = it.forgotEmail, // Prefill standard login box
                        password = ""
                    )
                }
            }.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = err.localizedMessage ?: "Failed to reset password"
                    )
                }
            }
        }
    }

    /**
     * Declared after the methods that use it, but this initializer runs during construction,
     * before any of those methods can be called.
     */
    private var cooldownJob: Job? = null
    private fun startCooldownTimer(seconds: Int = 60) {
        // Only one countdown can run; starting a new one cancels the previous job so two loops
        // never decrement the same counter.
        cooldownJob?.cancel()
        cooldownJob = viewModelScope.launch {
            _uiState.update { it.copy(forgotCooldownSeconds = seconds) }
            // The loop re-reads state on each pass, so it ends when the value reaches 0 or when
            // anything else sets it to 0. Example: 60 takes about 60 seconds, one decrement per
            // second.
            while (_uiState.value.forgotCooldownSeconds > 0) {
                kotlinx.coroutines.delay(1000)
                // The job belongs to viewModelScope, so clearing the ViewModel cancels the
                // countdown.
                _uiState.update { it.copy(forgotCooldownSeconds = it.forgotCooldownSeconds - 1) }
            }
        }
    }

    /**
     * Supplies the AuthRepository that the no-argument default factory cannot provide.
     */
    class Factory(private val authRepository: AuthRepository) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds a LoginViewModel, so it should only be used to
            // request that class.
            return LoginViewModel(authRepository) as T
        }
    }
}
