/*
 * Encodes a TimeZone as its ID string and rebuilds it with TimeZone.getTimeZone.
 */
package co.braveno.epos.models.serializers

import java.util.TimeZone
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a time zone as its ID, for example "Europe/Lisbon". */
object TimeZoneSerializer : KSerializer<TimeZone> {
    override val descriptor = PrimitiveSerialDescriptor("java.util.TimeZone", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: TimeZone) = encoder.encodeString(value.id)

    /**
     * TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad ID decodes
     * quietly as GMT and does not throw.
     */
    override fun deserialize(decoder: Decoder): TimeZone = TimeZone.getTimeZone(decoder.decodeString())
}
