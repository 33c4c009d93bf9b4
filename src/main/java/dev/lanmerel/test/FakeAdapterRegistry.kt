@file:JvmName("FakeAdapterRegistryKt")

package dev.lanmerel.test

import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.runtime.compose.KBCAdapterRegistry
import dev.lanmerel.runtime.compose.KBCParamSet

/**
 * Fake adapter registry for testing.
 *
 * Records adapter invocations for later assertion and invokes any callback
 * registered for the invoked adapter.
 */
class FakeAdapterRegistry : KBCAdapterRegistry() {
    /**
     * Calls are logged in the order they are recorded, and callbacks never remove entries from
     * this log.
     */
    private val callLog = mutableListOf<AdapterCall>()
    /**
     * One callback per adapter ID: calling onCall again for the same ID replaces the earlier
     * callback.
     */
    private val callbacks = mutableMapOf<Short, (KBCParamSet) -> Unit>()

    /**
     * Register a callback for a specific adapter ID.
     * The callback will be invoked whenever this adapter is recorded as called.
     */
    fun onCall(adapterId: Short, callback: (KBCParamSet) -> Unit) {
        callbacks[adapterId] = callback
    }

    /**
     * Record an adapter invocation and invoke its callback if registered.
     */
    override fun recordTestInvocation(adapterId: Short, params: KBCParamSet) {
        // The call is logged before the callback runs, so it stays logged even if the callback
        // throws. The callback gets the live params; the log keeps only a sparse snapshot.
        callLog.add(AdapterCall(adapterId, sparseEncodedParams(params)))
        callbacks[adapterId]?.invoke(params)
    }

    /**
     * Get all recorded adapter calls in order.
     */
    fun getCalls() = callLog.toList()

    /**
     * Count how many times an adapter was called.
     */
    fun callCount(adapterId: Short) = callLog.count { it.adapterId == adapterId }

    /**
     * Get all calls for a specific adapter.
     */
    fun callsFor(adapterId: Short) = callLog.filter { it.adapterId == adapterId }

    /**
     * Assert that an adapter was called a specific number of times.
     * Throws AssertionError if count doesn't match.
     */
    fun assertCalled(adapterId: Short, times: Int = 1) {
        // The ID is shown as unsigned uppercase hex, so -1 prints as 0xFFFF.
        val actual = callCount(adapterId)
        if (actual != times) {
            throw AssertionError(
                "Expected adapter 0x${adapterId.toUShort().toString(16).uppercase()} to be called $times time(s), " +
                "but was called $actual time(s)."
            )
        }
    }

    /**
     * Reset the call log.
     */
    fun reset() {
        // Only the log is cleared; callbacks registered with onCall stay in place.
        callLog.clear()
    }

    /**
     * Record of an adapter call.
     */
    data class AdapterCall(
        val adapterId: Short,
        val capturedParams: Map<Int, KBCValue>
    )
}

/** Maps the index of each non-null encoded parameter to its value. */
fun sparseEncodedParams(params: KBCParamSet): Map<Int, KBCValue> {
    val out = mutableMapOf<Int, KBCValue>()
    // Null slots are skipped but indices are kept, so [a, null, b] becomes {0=a, 2=b}.
    for (i in 0 until params.encodedParams.size) params.encodedParams[i]?.let { out.put(i, it) }
    return out
}

fun fakeAdapterRegistry(block: FakeAdapterRegistry.() -> Unit = {}) = FakeAdapterRegistry().apply(block)
