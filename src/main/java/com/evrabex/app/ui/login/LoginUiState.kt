/*
 * Holds the whole state of a login screen that covers sign-in, sign-up, OTP entry after
 * registration and a multi-step forgot-password flow. Each input is paired with a nullable error
 * string, and the mode flags decide which inputs matter for submitting.
 */
package com.evrabex.app.ui.login

/**
 * Defaults start on the sign-in form with empty fields, no errors and no loading.
 */
data class LoginUiState(
    val isSignUpForm: Boolean = false,
    val showForgotPassword: Boolean = false,
    val forgotStep: ForgotPasswordStep = ForgotPasswordStep.REQUEST_OTP,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val loginSuccess: Boolean = false,
    val email: String = "",
    val emailError: String? = null,
    val password: String = "",
    val passwordError: String? = null,
    val isPasswordVisible: Boolean = false,
    val storeName: String = "",
    val storeNameError: String? = null,
    val ownerName: String = "",
    val ownerNameError: String? = null,
    val registerEmail: String = "",
    val registerEmailError: String? = null,
    val registerPassword: String = "",
    val registerPasswordError: String? = null,
    val registerConfirmPassword: String = "",
    val registerConfirmPasswordError: String? = null,
    val isRegisterPasswordVisible: Boolean = false,
    val isRegisterConfirmPasswordVisible: Boolean = false,
    val waitingForOtp: Boolean = false,
    val registeredUserId: String? = null,
    val otpCode: String = "",
    val otpErrorMessage: String? = null,
    val isResendingOtp: Boolean = false,
    val forgotEmail: String = "",
    val forgotEmailError: String? = null,
    val forgotOtp: String = "",
    val forgotOtpError: String? = null,
    val resetToken: String? = null,
    val newPassword: String = "",
    val newPasswordError: String? = null,
    val confirmNewPassword: String = "",
    val confirmNewPasswordError: String? = null,
    val isNewPasswordVisible: Boolean = false,
    val isConfirmNewPasswordVisible: Boolean = false,
    val forgotCooldownSeconds: Int = 0,
    val isResendingForgotOtp: Boolean = false
) {
    // Flags are checked in a fixed order: forgot-password, then OTP wait, then sign-up, then
    // sign-in. For example, with showForgotPassword and isSignUpForm both true, only isLoading
    // counts.
    val isSubmitEnabled: Boolean
        get() = if (showForgotPassword) {
            // No field is checked here, whatever forgotStep is.
            !isLoading
        } else if (waitingForOtp) {
            otpCode.isNotBlank() && !isLoading
        } else if (isSignUpForm) {
            // Blank or whitespace-only values disable submit. Whether the two passwords match is
            // not checked here.
            storeName.isNotBlank() && ownerName.isNotBlank() && registerEmail.isNotBlank() &&
                registerPassword.isNotBlank() && registerConfirmPassword.isNotBlank() && !isLoading
        } else {
            // Sign-in needs only email and password to be non-blank.
            email.isNotBlank() && password.isNotBlank() && !isLoading
        }
}
