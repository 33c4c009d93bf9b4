package dev.lanmerel.runtime

import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.compose.KBCAdapterRegistry
import dev.lanmerel.runtime.compose.KBCConstructorRegistry

/** How a runtime runs; [debug] marks the debug configuration. */
data class LanmerelConfig(val debug: Boolean) {
    companion object {
        /** The debug configuration. */
        fun debug() = LanmerelConfig(debug = true)
    }
}

/**
 * Holds the host side of an execution: the registries that KBC code reaches its host through,
 * and the configuration.
 */
open class LanmerelRuntime(
    val capabilityRegistry: CapabilityRegistry,
    val adapterRegistry: KBCAdapterRegistry,
    val constructorRegistry: KBCConstructorRegistry,
    val config: LanmerelConfig,
)
