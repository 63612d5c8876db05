/*
 * Encodes and decodes the few Meshtastic protobuf messages the app exchanges with a radio. W
 * appends tagged fields to a byte buffer, and R parses a whole message eagerly into per-field
 * value lists. Builders nest through msg, which calls done on the inner W and writes its bytes
 * length-prefixed into the outer one, so an inner message must be complete before it is attached.
 * Lora works in both directions: loraOf reads it from a parsed R, and loraMsg writes it back using
 * the same field numbers.
 */
package hu.dorretro.ridershare.mesh

import java.io.ByteArrayOutputStream

/**
 * Meshtastic protobuf codec without protoc or the protobuf library:
 * a tiny hand-rolled encoder/decoder covers the few messages needed.
 */
object MeshProto {

    // LoRa region codes
    const val REGION_EU_433 = 2
    const val REGION_EU_868 = 3
    const val REGION_MY_433 = 16

    // PortNum
    const val PORT_TEXT = 1
    const val PORT_POSITION = 3
    const val PORT_NODEINFO = 4
    const val PORT_ROUTING = 5
    const val PORT_ADMIN = 6
    const val PORT_PRIVATE = 256

    /**
     * The broadcast address is kept as an unsigned 32-bit value in a Long so it stays positive,
     * and fixed32 writes it as four 0xFF bytes.
     */
    const val BROADCAST = 0xFFFFFFFFL

    /** Tiny protobuf wire writer. */
    class W {
        private val out = ByteArrayOutputStream()

        /**
         * Writes base-128 groups, lowest seven bits first, with the high bit set on every byte
         * except the last; for example, 300 becomes 0xAC 0x02.
         */
        fun varint(value: Long): W {
            var v = value
            // Negative values take the ten-byte form, nine continuation bytes plus a final byte
            // covering all 64 bits; for example, -1 becomes nine 0xFF bytes followed by 0x01.
            if (v < 0) {
                // negative int32/int64 -> 10-byte two's-complement
                var x = v
                for (i in 0 until 10) { out.write(((x and 0x7F).toInt()) or if (i < 9) 0x80 else 0); x = x ushr 7 }
                return this
            }
            while (v > 0x7F) {
                out.write(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            out.write(v.toInt())
            return this
        }

        /**
         * The key is the field number shifted left three bits, ORed with the wire type; field 64
         * with wire type 0 gives 512, which takes a two-byte varint.
         */
        private fun tag(field: Int, wire: Int) = varint(((field.toLong()) shl 3) or wire.toLong())

        /**
         * Scalar writers follow proto3 defaults: a zero or false value writes nothing, and R reads
         * the absent field back as 0.
         */
        fun uint(field: Int, v: Long): W { if (v != 0L) tag(field, 0).varint(v); return this }
        fun uint(field: Int, v: Int) = uint(field, v.toLong())
        fun int(field: Int, v: Int): W { if (v != 0) tag(field, 0).varint(v.toLong()); return this }
        fun bool(field: Int, v: Boolean): W { if (v) tag(field, 0).varint(1); return this }

        /**
         * Writes the low 32 bits as four little-endian bytes. The always flag forces output for
         * zero, which toRadioPacket uses for the destination and position uses for coordinates.
         */
        fun fixed32(field: Int, v: Long, always: Boolean = false): W {
            if (v == 0L && !always) return this
            tag(field, 5)
            val u = v and 0xFFFFFFFFL
            out.write((u and 0xFF).toInt()); out.write(((u shr 8) and 0xFF).toInt())
            out.write(((u shr 16) and 0xFF).toInt()); out.write(((u shr 24) and 0xFF).toInt())
            return this
        }

        /**
         * Null and empty arrays are skipped just like zero scalars, and str inherits this after
         * UTF-8 encoding.
         */
        fun bytes(field: Int, b: ByteArray?): W {
            if (b == null || b.isEmpty()) return this
            tag(field, 2).varint(b.size.toLong()); out.write(b); return this
        }

        fun str(field: Int, s: String?): W = if (s.isNullOrEmpty()) this else bytes(field, s.toByteArray(Charsets.UTF_8))

        fun msg(field: Int, w: W): W {
            val b = w.done(); tag(field, 2).varint(b.size.toLong()); out.write(b); return this
        }

        fun done(): ByteArray = out.toByteArray()
    }

    /** Tiny protobuf wire reader: collects fields into maps for convenient access. */
    class R(bytes: ByteArray) {
        private var pos = 0
        private val fields = HashMap<Int, MutableList<Any>>() // value: Long for varint/fixed32, ByteArray for LEN

        init {
            while (pos < bytes.size) {
                val key = readVarint(bytes)
                val field = (key ushr 3).toInt()
                val wire = (key and 7).toInt()
                val v: Any = when (wire) {
                    0 -> readVarint(bytes) and 0xFFFFFFFFL
                    // Truncated fixed32 or length-delimited data ends the loop, and the fields
                    // parsed before that point are kept.
                    5 -> (if (pos + 4 <= bytes.size) {
                        val l = (bytes[pos].toLong() and 0xFF) or
                                ((bytes[pos + 1].toLong() and 0xFF) shl 8) or
                                ((bytes[pos + 2].toLong() and 0xFF) shl 16) or
                                ((bytes[pos + 3].toLong() and 0xFF) shl 24)
                        pos += 4; l
                    } else break)
                    // Wire type 1 values are skipped over and stored as 0.
                    1 -> { pos += 8; 0L }
                    2 -> {
                        val len = readVarint(bytes).toInt()
                        if (len < 0 || pos + len > bytes.size) break
                        val b = bytes.copyOfRange(pos, pos + len); pos += len; b
                    }
                    else -> break // unknown wire type: stop parsing this message
                }
                fields.getOrPut(field) { mutableListOf() }.add(v)
            }
        }

        /**
         * Accumulates seven bits per byte, lowest first, until it reads a byte without the high
         * bit or reaches the end of input; bits past shift 63 are dropped.
         */
        private fun readVarint(bytes: ByteArray): Long {
            var result = 0L
            var shift = 0
            while (pos < bytes.size) {
                val b = bytes[pos++].toInt() and 0xFF
                if (shift < 64) result = result or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) break
                shift += 7
            }
            return result
        }

        fun has(f: Int) = fields.containsKey(f)
        /**
         * A missing field or an entry of the wrong type reads as 0, as an empty string, or as null
         * from b and m.
         */
        fun u(f: Int) = (fields[f]?.firstOrNull() as? Long) ?: 0L
        fun i32(f: Int) = u(f).toInt()
        fun b(f: Int) = fields[f]?.firstOrNull() as? ByteArray
        fun s(f: Int) = b(f)?.toString(Charsets.UTF_8) ?: ""
        fun m(f: Int) = b(f)?.let { R(it) }
    }

    data class Lora(
        val usePreset: Boolean = true,
        val modemPreset: Int = 0,
        val bandwidth: Int = 0,
        val spreadFactor: Int = 0,
        val codingRate: Int = 0,
        val region: Int = 0,
        val hopLimit: Int = 3,
        val txEnabled: Boolean = true,
        val txPower: Int = 0,
        val channelNum: Int = 0,
        val overrideDutyCycle: Boolean = false,
        val rxBoostedGain: Boolean = false,
    )

    /**
     * Boolean flags are true for any nonzero varint.
     */
    fun loraOf(m: R) = Lora(
        usePreset = m.u(1) != 0L,
        modemPreset = m.i32(2),
        bandwidth = m.i32(3),
        spreadFactor = m.i32(4),
        codingRate = m.i32(5),
        region = m.i32(7),
        hopLimit = m.i32(8),
        txEnabled = m.u(9) != 0L,
        txPower = m.i32(10),
        channelNum = m.i32(11),
        overrideDutyCycle = m.u(12) != 0L,
        rxBoostedGain = m.u(13) != 0L,
    )

    /**
     * Because zero values are omitted, the defaults hopLimit 3 and txEnabled true are written,
     * while fields that are zero are left out.
     */
    fun loraMsg(l: Lora) = W()
        .bool(1, l.usePreset).uint(2, l.modemPreset).uint(3, l.bandwidth)
        .uint(4, l.spreadFactor).uint(5, l.codingRate).uint(7, l.region)
        .uint(8, l.hopLimit).bool(9, l.txEnabled).int(10, l.txPower)
        .uint(11, l.channelNum).bool(12, l.overrideDutyCycle).bool(13, l.rxBoostedGain)

    // ---- message builders ----

    /** mesh.Data payload. */
    fun data(port: Int, payload: ByteArray, wantResponse: Boolean = false) =
        W().uint(1, port).bytes(2, payload).bool(3, wantResponse)

    /** ToRadio wrapping a mesh.Data packet. */
    fun toRadioPacket(to: Long, channel: Int, data: W, id: Long, hopLimit: Int, wantAck: Boolean = false): ByteArray =
        W().msg(
            1,
            W()
                .fixed32(2, to, always = true)
                .uint(3, channel)
                .msg(4, data)
                .fixed32(6, id)
                .uint(9, hopLimit)
                .bool(10, wantAck)
        ).done()

    /**
     * A nonce of 0 writes nothing, so the result is an empty array.
     */
    fun toRadioWantConfig(nonce: Long): ByteArray = W().uint(3, nonce).done()

    /** mesh.Position: lat/lng as 1e-7 degree fixed32, time in seconds. */
    fun position(lat: Double, lng: Double, timeSec: Long): ByteArray =
        W()
            .fixed32(1, Math.round(lat * 1e7), always = true)
            .fixed32(2, Math.round(lng * 1e7), always = true)
            .fixed32(4, timeSec)
            .uint(5, 3)
            .uint(23, 32)
            .done()

    /** AdminMessage builders: edit transaction, owner, channel at index, LoRa config. */
    fun adminBeginEdit() = W().bool(64, true)
    fun adminCommitEdit() = W().bool(65, true)

    /** set_channel: mesh.Channel{ index, settings{psk, name}, role }. */
    fun adminSetChannel(index: Int, name: String, psk: ByteArray) = W()
        .msg(33, W().uint(1, index)
            .msg(2, W().bytes(2, psk).str(3, name))
            .uint(3, 1))

    /**
     * The LoRa config sits two levels deep, as field 6 inside field 34.
     */
    fun adminSetLora(l: Lora) = W().msg(34, W().msg(6, loraMsg(l))) // set_config{lora_config}

    /**
     * An empty long or short name is left out of the message.
     */
    fun adminSetOwner(long: String, short: String) = W()
        .msg(32, W().str(2, long).str(3, short))
}
