package com.evrabex.app.data.repository

import retrofit2.Response

/**
 * Unlike fetch, any 2xx response succeeds, whatever its body holds.
 */
internal suspend fun perform(
    request: suspend () -> Response<*>,
    failureLabel: String
): Result<Unit> {
    return try {
        val response = request()
        if (response.isSuccessful) {
            Result.success(Unit)
        } else {
            // Same error fallback as fetch: the parsed message, else "label (code)".
            val errorMsg = parseApiErrorMessage(response.errorBody()?.string())
            Result.failure(Exception(errorMsg ?: "$failureLabel (${response.code()})"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
