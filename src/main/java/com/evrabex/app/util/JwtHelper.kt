/*
 * Reads the "sessionId" claim from a JWT payload without checking its signature. Any malformed
 * input returns null rather than throwing.
 */
package com.evrabex.app.util

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object JwtHelper {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Decodes the base64 URL-encoded JWT payload portion and extracts the "sessionId" claim.
     */
    fun extractSessionId(jwtToken: String): String? {
        return try {
            val parts = jwtToken.split(".")
            // A token with fewer than two dot-separated segments has no payload, for example
            // "abc".
            if (parts.size < 2) return null

            val payloadBase64Url = parts[1]
            // The URL-safe decoder accepts the '-' and '_' alphabet used in JWTs and does not
            // require '=' padding.
            val decodedBytes = Base64.getUrlDecoder().decode(payloadBase64Url)
            val payloadString = String(decodedBytes, Charsets.UTF_8)

            val payloadJson = json.parseToJsonElement(payloadString).jsonObject
            // A missing claim gives null. A claim that is an object or array makes jsonPrimitive
            // throw, and the catch also turns that into null.
            payloadJson["sessionId"]?.jsonPrimitive?.content
        } catch (e: Exception) {
            null
        }
    }
}
