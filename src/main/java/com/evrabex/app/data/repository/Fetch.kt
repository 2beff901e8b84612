package com.evrabex.app.data.repository

import com.evrabex.app.data.remote.dto.DataEnvelope

import retrofit2.Response

internal suspend fun <T, R> fetch(
    request: suspend () -> Response<DataEnvelope<T>>,
    failureLabel: String,
    transform: (T) -> R
): Result<R> {
    // A request that throws becomes a failure and is never rethrown.
    val response = try {
        request()
    } catch (e: Exception) {
        return Result.failure(e)
    }
    return try {
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx response with no body or null data still fails.
            if (body?.data != null) {
                Result.success(transform(body.data))
            } else {
                Result.failure(Exception("$failureLabel: সার্ভার থেকে কোনো তথ্য আসেনি"))
            }
        } else {
            val errorMsg = parseApiErrorMessage(response.errorBody()?.string())
            // Uses the server's parsed message if there is one. Otherwise label "X" with status
            // 500 gives "X (500)".
            Result.failure(Exception(errorMsg ?: "$failureLabel (${response.code()})"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
