package com.evrabex.app.data.repository

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * valueOf goes through the decimal string form, so 2.345 scales to 2.35 rather than following the
 * binary expansion.
 */
fun Double.toMoney(): BigDecimal = BigDecimal.valueOf(this).setScale(2, RoundingMode.HALF_UP)

/**
 * Returns null for blank, non-object or malformed JSON; an array "message" is joined with
 * newlines; otherwise "error" is used.
 */
fun parseApiErrorMessage(errorBody: String?): String? {
    if (errorBody.isNullOrBlank()) return null
    return try {
        val element = Json.parseToJsonElement(errorBody)
        val objectElement = element as? JsonObject ?: return null
        val messageElement = objectElement["message"]
        when (messageElement) {
            is JsonPrimitive -> messageElement.content
            is JsonArray -> messageElement.mapNotNull { item -> (item as? JsonPrimitive)?.content }.joinToString("\n").takeIf { it.isNotBlank() }
            else -> (objectElement["error"] as? JsonPrimitive)?.content
        }
    } catch (_: Exception) {
        null
    }
}
