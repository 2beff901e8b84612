/*
 * Decodes a nullable amount that may arrive as a JSON number, a numeric string or null, and
 * encodes it back as a plain number or null; the descriptor is the nullable form of a DOUBLE
 * primitive, matching the Double? type.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Nullable form of [LenientDoubleSerializer]: a JSON number or numeric string reads as its value,
 * an explicit null (or a non-numeric value) stays null.
 */
@OptIn(ExperimentalSerializationApi::class)
object FlexibleDoubleSerializer : KSerializer<Double?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.evrabex.app.FlexibleDouble", PrimitiveKind.DOUBLE).nullable

    override fun deserialize(decoder: Decoder): Double? {
        // Non-JSON formats have no element tree, so the usual not-null mark decides between
        // reading a double and returning null.
        if (decoder !is JsonDecoder) {
            return if (decoder.decodeNotNullMark()) decoder.decodeDouble() else decoder.decodeNull()
        }
        // Reading the whole element lets a quoted number such as "12.50" parse as 12.5 instead of
        // failing as a string.
        val element = decoder.decodeJsonElement()
        if (element is JsonNull) return null
        // Arrays, objects, booleans and text that does not parse after trimming all give null; " 3
        // " gives 3.0.
        return (element as? JsonPrimitive)?.content?.trim()?.toDoubleOrNull()
    }

    override fun serialize(encoder: Encoder, value: Double?) {
        if (value == null) encoder.encodeNull() else encoder.encodeDouble(value)
    }
}
