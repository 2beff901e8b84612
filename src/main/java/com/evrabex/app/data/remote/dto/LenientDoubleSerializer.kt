/*
 * Decodes a non-null amount sent as a JSON number or a numeric string, falling back to 0.0;
 * encoding always writes a plain number, so an amount that came in as a string goes back out as a
 * number.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads an amount sent either as a JSON number or as a numeric string (e.g. `"12.50"`); anything
 * else reads as 0.0.
 */
object LenientDoubleSerializer : KSerializer<Double> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.evrabex.app.LenientDouble", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): Double {
        // Outside JSON there is no element to inspect, so the plain double decoder is used.
        if (decoder !is JsonDecoder) return decoder.decodeDouble()
        val element = decoder.decodeJsonElement()
        // A primitive's content is its literal text, so 7 and "7" both give 7.0; objects, arrays,
        // booleans and blank text give 0.0.
        return (element as? JsonPrimitive)?.content?.trim()?.toDoubleOrNull() ?: 0.0
    }

    override fun serialize(encoder: Encoder, value: Double) {
        encoder.encodeDouble(value)
    }
}
