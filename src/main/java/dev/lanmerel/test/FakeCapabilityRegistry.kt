@file:JvmName("FakeCapabilityRegistryKt")

package dev.lanmerel.test

import dev.lanmerel.runtime.capability.CapabilityRegistry
import kotlinx.coroutines.flow.Flow

/**
 * Fake capability registry for testing with call logging.
 *
 * Handlers registered through the *Logged methods record each invocation
 * for later assertion and inspection.
 */
class FakeCapabilityRegistry : CapabilityRegistry() {
    /**
     * Only handlers registered through the *Logged methods add entries here.
     */
    private val _calls = mutableListOf<CapabilityCall>()

    /**
     * All capability calls recorded during testing, in order.
     */
    val calls: List<CapabilityCall> get() = _calls.toList()

    /**
     * Get all calls for a specific capability.
     */
    fun callsFor(id: Short) = _calls.filter { it.id == id }

    /**
     * Assert a capability was called a specific number of times.
     * Throws AssertionError if count doesn't match.
     */
    fun assertCalled(id: Short, times: Int = 1) {
        val actual = callsFor(id).size
        if (actual != times) {
            // The ID is shown as unsigned lowercase hex, so -1 prints as 0xffff.
            throw AssertionError(
                "Expected capability 0x${id.toUShort().toString(16)} to be called $times time(s), " +
                    "but was called $actual time(s)."
            )
        }
    }

    /**
     * Assert a capability was never called.
     */
    fun assertNotCalled(id: Short) {
        val actual = callsFor(id).size
        if (actual > 0) {
            throw AssertionError(
                "Expected capability 0x${id.toUShort().toString(16)} to not be called, " +
                    "but was called $actual time(s)."
            )
        }
    }

    /**
     * Clear the call log.
     */
    fun clearCalls() {
        // Handlers stay registered; only the recorded calls are dropped.
        _calls.clear()
    }

    /**
     * Register a handler that logs all invocations.
     */
    fun registerLogged(id: Short, handler: (List<Any?>) -> Any?): FakeCapabilityRegistry {
        register(id) { args ->
            val result = handler(args)
            // The entry is added only after the handler returns, so a handler that throws leaves
            // no entry.
            _calls.add(CapabilityCall(id, args, result))
            result
        }
        return this
    }

    /**
     * Register a suspend handler that logs all invocations.
     */
    fun registerSuspendLogged(id: Short, handler: suspend (List<Any?>) -> Any?): FakeCapabilityRegistry {
        registerSuspend(id) { args ->
            val result = handler(args)
            // As in registerLogged, a suspend handler that throws is not logged.
            _calls.add(CapabilityCall(id, args, result))
            result
        }
        return this
    }

    /**
     * Register a Flow handler that logs all invocations.
     */
    fun registerFlowLogged(id: Short, handler: (List<Any?>) -> Flow<Any?>): FakeCapabilityRegistry {
        registerFlow(id) { args ->
            val result = handler(args)
            // The Flow itself is logged as the result, not its emitted values. A call counts even
            // if the Flow is never collected.
            _calls.add(CapabilityCall(id, args, result))
            result
        }
        return this
    }
}

/**
 * Unlike fakeAdapterRegistry, the block here has no default and must be passed.
 */
fun fakeCapabilityRegistry(block: FakeCapabilityRegistry.() -> Unit): FakeCapabilityRegistry =
    FakeCapabilityRegistry().apply(block)
