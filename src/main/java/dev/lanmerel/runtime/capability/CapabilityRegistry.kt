package dev.lanmerel.runtime.capability

import kotlinx.coroutines.flow.Flow

/**
 * The host's capabilities, one handler per id; registering an id again replaces its handler.
 */
open class CapabilityRegistry {
    private val handlers = mutableMapOf<Short, suspend (List<Any?>) -> Any?>()

    /** Register a plain handler for [id]. */
    fun register(id: Short, handler: (List<Any?>) -> Any?) {
        handlers[id] = { args -> handler(args) }
    }

    /** Register a suspend handler for [id]. */
    fun registerSuspend(id: Short, handler: suspend (List<Any?>) -> Any?) {
        handlers[id] = handler
    }

    /** Register a handler for [id] that returns a Flow. */
    fun registerFlow(id: Short, handler: (List<Any?>) -> Flow<Any?>) {
        handlers[id] = { args -> handler(args) }
    }

    /**
     * Call the handler for [id] with [args] and return its result; fails when no handler is
     * registered for [id].
     */
    suspend fun invoke(id: Short, args: List<Any?>): Any? {
        val handler = handlers[id]
            ?: throw IllegalStateException("No handler registered for capability 0x${id.toUShort().toString(16)}.")
        return handler(args)
    }
}
