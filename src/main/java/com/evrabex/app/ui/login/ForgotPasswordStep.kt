package com.evrabex.app.ui.login

/**
 * Steps of the forgot-password flow, in order; LoginUiState.forgotStep starts at REQUEST_OTP.
 */
enum class ForgotPasswordStep {
    REQUEST_OTP, VERIFY_OTP, NEW_PASSWORD, SUCCESS
}
