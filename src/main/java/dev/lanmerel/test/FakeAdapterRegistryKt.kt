@file:JvmName("FakeAdapterRegistryKt")

package dev.lanmerel.test

import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.runtime.compose.KBCParamSet

/** Maps the index of each non-null encoded parameter to its value. */
fun sparseEncodedParams(params: KBCParamSet): Map<Int, KBCValue> {
    val out = mutableMapOf<Int, KBCValue>()
    // Null slots are skipped but indices are kept, so [a, null, b] becomes {0=a, 2=b}.
    for (i in 0 until params.encodedParams.size) params.encodedParams[i]?.let { out.put(i, it) }
    return out
}

fun fakeAdapterRegistry(block: FakeAdapterRegistry.() -> Unit = {}) = FakeAdapterRegistry().apply(block)
