/*
 * Unwraps API responses: a shared lenient Json setup and an extension that decodes either an
 * envelope's payload or the whole element into the caller's type.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

val apiJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    isLenient = true
}

// Decodes the envelope's non-null "data" when a "success" key is present, otherwise the element itself.
inline fun <reified T> JsonElement.decodeDataOrSelf(json: Json = apiJson): T {
    val jsonObject = this as? JsonObject
    // An object such as {"success":true,"data":null} fails the check, so the whole object is
    // decoded as T.
    val payload = when {
        jsonObject == null -> this
        "data" in jsonObject && jsonObject["data"] !is JsonNull && "success" in jsonObject ->
            jsonObject.getValue("data")
        else -> this
    }
    return json.decodeFromJsonElement(json.serializersModule.serializer<T>(), payload)
}
