package com.radiusnetworks.flybuy.sdk.presence

import java.nio.ByteBuffer
import java.util.UUID

/**
 * A presence to advertise: its identifier, the payload that a locator may read, and the UUIDs of
 * the GATT service and of its identifier and payload characteristics.
 */
class Presence(
    val presenceUUID: UUID,
    val payload: String?,
    val gattUUID: UUID,
    val identifierCharUUID: UUID,
    val payloadCharUUID: UUID
) {
    /** The identifier's 16 bytes, most significant first. */
    val advertisingBytes: ByteArray
        get() = ByteBuffer.allocate(16)
            .putLong(presenceUUID.mostSignificantBits)
            .putLong(presenceUUID.leastSignificantBits)
            .array()

    /** The identifier's bytes followed by the battery level as one byte. */
    fun manufacturerData(battery: Int): ByteArray = advertisingBytes + battery.toByte()
}
