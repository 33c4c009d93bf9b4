package dev.lanmerel.bytecode

/**
 * Growable byte buffer that KBC code is written into. Multi-byte values are big-endian.
 */
class KBCCodeBuffer {
    private var bytes = ByteArray(64)

    /** Number of bytes written so far, which is also the offset the next byte goes to. */
    var size: Int = 0
        private set

    /** Append one byte as is. */
    fun writeRaw(value: Byte) {
        if (size == bytes.size) bytes = bytes.copyOf(size * 2)
        bytes[size++] = value
    }

    /** Append the low 8 bits of [value]. */
    fun writeByte(value: Int) = writeRaw(value.toByte())

    /** Append the low 16 bits of [value]. */
    fun writeShort(value: Int) {
        writeByte(value shr 8)
        writeByte(value)
    }

    /** Append [value] as 4 bytes. */
    fun writeInt(value: Int) {
        writeShort(value shr 16)
        writeShort(value)
    }

    /** Append [value] as 8 bytes. */
    fun writeLong(value: Long) {
        writeInt((value shr 32).toInt())
        writeInt(value.toInt())
    }

    /** Overwrite the 4 bytes at [offset] with [value]. */
    fun patchInt(offset: Int, value: Int) {
        for (i in 0 until 4) bytes[offset + i] = (value shr (24 - 8 * i)).toByte()
    }

    /** A copy of the bytes written so far. */
    fun toByteArray(): ByteArray = bytes.copyOf(size)
}
