@file:JvmName("FakeConstructorRegistryKt")

package dev.lanmerel.test

import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.runtime.compose.KBCConstructorRegistry
import dev.lanmerel.runtime.compose.KBCParamSet

/**
 * Test-only [KBCConstructorRegistry] that records every construct call
 * for inspection in assertions.
 *
 * Each call is logged with its adapter id and the sparse view of the
 * parameters that were passed.
 */
class FakeConstructorRegistry : KBCConstructorRegistry() {

    /**
     * Captures a single construct call.
     */
    data class ConstructorCall(
        val adapterId: Short,
        val capturedParams: Map<Int, KBCValue>,
    ) {
        /** Convenience: the KBCValue at a given param index, or null. */
        fun paramAt(index: Int): KBCValue? = capturedParams[index]
    }

    /** A lightweight fake object returned for each construct call. */
    class FakeConstructedObject(
        val adapterId: Short,
        val capturedParams: Map<Int, KBCValue>,
    )

    /**
     * Appended on every construct call, even when a callback handles it; reset clears only this
     * log.
     */
    private val callLog = mutableListOf<ConstructorCall>()
    /**
     * One callback per adapter id; registering the same id again replaces the earlier callback.
     */
    private val callbacks = mutableMapOf<Short, (KBCParamSet) -> Any?>()

    /**
     * Register a custom callback for a specific [adapterId].
     * Return value replaces the default [FakeConstructedObject].
     */
    fun onConstruct(adapterId: Short, callback: (KBCParamSet) -> Any?) {
        callbacks[adapterId] = callback
    }

    override fun construct(adapterId: Short, params: KBCParamSet): Any? {
        // The call is captured and logged before any callback runs, so it stays recorded even if
        // the callback throws.
        val captured = sparseEncodedParams(params)
        callLog.add(ConstructorCall(adapterId, captured))
        val callback = callbacks[adapterId]
        // A callback's result is returned as is, null included; the default fake object is made
        // only when no callback is registered.
        return if (callback != null) {
            callback(params)
        } else {
            FakeConstructedObject(adapterId, captured)
        }
    }

    /** All recorded component constructions in invocation order. */
    val calls: List<ConstructorCall> get() = callLog.toList()

    /** Total number of construct calls for a given [adapterId]. */
    fun callCount(adapterId: Short): Int = callLog.count { it.adapterId == adapterId }

    /** All calls for a given [adapterId]. */
    fun callsFor(adapterId: Short): List<ConstructorCall> =
        callLog.filter { it.adapterId == adapterId }

    /** Reset the call log (callbacks are preserved). */
    fun reset() = callLog.clear()
}

/**
 * Fluent builder for [FakeConstructorRegistry]: creates a registry and
 * configures it with [block].
 */
fun fakeConstructorRegistry(
    block: FakeConstructorRegistry.() -> Unit = {},
): FakeConstructorRegistry = FakeConstructorRegistry().also(block)
