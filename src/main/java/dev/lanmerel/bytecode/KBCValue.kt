package dev.lanmerel.bytecode

import java.nio.ByteBuffer

/**
 * A literal value embedded in KBC code, such as a parameter of composableCall or constructJvm.
 * Each value is encoded as a tag byte followed by its payload.
 */
sealed class KBCValue {
    /** Write the tag byte and the payload into [buffer]. */
    abstract fun encode(buffer: KBCCodeBuffer)

    /** The null literal. */
    data object NullValue : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) = buffer.writeByte(TAG_NULL)
    }

    /** A Boolean literal. */
    data class BoolValue(val value: Boolean) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) {
            buffer.writeByte(TAG_BOOL)
            buffer.writeByte(if (value) 1 else 0)
        }
    }

    /** An Int literal. */
    data class IntValue(val value: Int) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) {
            buffer.writeByte(TAG_INT)
            buffer.writeInt(value)
        }
    }

    /** A Long literal. */
    data class LongValue(val value: Long) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) {
            buffer.writeByte(TAG_LONG)
            buffer.writeLong(value)
        }
    }

    /** A Float literal, kept by its exact bits. */
    data class FloatValue(val value: Float) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) {
            buffer.writeByte(TAG_FLOAT)
            buffer.writeInt(value.toRawBits())
        }
    }

    /** A Double literal, kept by its exact bits. */
    data class DoubleValue(val value: Double) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) {
            buffer.writeByte(TAG_DOUBLE)
            buffer.writeLong(value.toRawBits())
        }
    }

    /** A String literal, written as its UTF-8 byte count and bytes. */
    data class StringValue(val value: String) : KBCValue() {
        override fun encode(buffer: KBCCodeBuffer) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            buffer.writeByte(TAG_STRING)
            buffer.writeInt(bytes.size)
            bytes.forEach { buffer.writeRaw(it) }
        }
    }

    companion object {
        private const val TAG_NULL = 0
        private const val TAG_BOOL = 1
        private const val TAG_INT = 2
        private const val TAG_LONG = 3
        private const val TAG_FLOAT = 4
        private const val TAG_DOUBLE = 5
        private const val TAG_STRING = 6

        /** Read one value written by [encode], starting at the position of [code]. */
        fun decode(code: ByteBuffer): KBCValue = when (val tag = code.get().toInt()) {
            TAG_NULL -> NullValue
            TAG_BOOL -> BoolValue(code.get().toInt() != 0)
            TAG_INT -> IntValue(code.getInt())
            TAG_LONG -> LongValue(code.getLong())
            TAG_FLOAT -> FloatValue(Float.fromBits(code.getInt()))
            TAG_DOUBLE -> DoubleValue(Double.fromBits(code.getLong()))
            TAG_STRING -> StringValue(String(ByteArray(code.getInt()).also { code.get(it) }, Charsets.UTF_8))
            else -> throw IllegalArgumentException("Unknown KBCValue tag $tag at offset ${code.position() - 1}.")
        }
    }
}
