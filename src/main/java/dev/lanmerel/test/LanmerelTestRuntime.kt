package dev.lanmerel.test

import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.LanmerelConfig
import dev.lanmerel.runtime.LanmerelRuntime
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.compose.KBCAdapterRegistry
import dev.lanmerel.runtime.compose.KBCConstructorRegistry
import dev.lanmerel.runtime.vm.LanmerelVM

/**
 * Test-friendly [LanmerelRuntime] that accepts mock registries and runs
 * with the debug configuration.
 */
class LanmerelTestRuntime(
    registry: CapabilityRegistry = FakeCapabilityRegistry(),
    adapterRegistry: KBCAdapterRegistry = KBCAdapterRegistry(),
    constructorRegistry: KBCConstructorRegistry = KBCConstructorRegistry(),
) : LanmerelRuntime(
    registry,
    adapterRegistry,
    constructorRegistry,
    LanmerelConfig.debug(),
) {

    /**
     * Execute function 0 of [bundle] and return the result synchronously.
     */
    fun executeSync(bundle: LanmerelBundle, args: List<Any?> = emptyList()): Any? =
        newVm(bundle).execute(0, args)

    /** Execute a specific [functionIndex] synchronously. */
    fun executeSync(bundle: LanmerelBundle, functionIndex: Int, args: List<Any?> = emptyList()): Any? =
        newVm(bundle).execute(functionIndex, args)

    /**
     * Execute an entry point by [entryPoint] name synchronously.
     * Resolves the name against [LanmerelBundle.entryPoints] of the given bundle.
     */
    fun execute(bundle: LanmerelBundle, entryPoint: String, args: List<Any?> = emptyList()): Any? {
        // Resolved before a VM is created, so an unknown name fails early with the list of
        // available names.
        val fnIdx = resolveEntryPoint(bundle, entryPoint)
        return newVm(bundle).execute(fnIdx, args)
    }

    /**
     * Execute function 0 of [bundle] and return the result as a coroutine.
     */
    suspend fun executeSuspend(bundle: LanmerelBundle, args: List<Any?> = emptyList()): Any? =
        newVm(bundle).executeSuspend(0, args)

    /**
     * Execute an entry point by [entryPoint] name as a coroutine.
     */
    suspend fun executeSuspend(bundle: LanmerelBundle, entryPoint: String, args: List<Any?> = emptyList()): Any? {
        val fnIdx = resolveEntryPoint(bundle, entryPoint)
        return newVm(bundle).executeSuspend(fnIdx, args)
    }

    /**
     * A new VM for every execution, so no VM state carries over between calls; the registries are
     * shared across all of them.
     */
    private fun newVm(bundle: LanmerelBundle) = LanmerelVM(
        bundle,
        capabilityRegistry,
        adapterRegistry,
        constructorRegistry,
    )

    /**
     * A missing name throws IllegalArgumentException naming the bundle and its available entry
     * points. Bundles from buildTestBundle or buildTestBundleMultiFn declare none, so every name
     * fails for them.
     */
    private fun resolveEntryPoint(bundle: LanmerelBundle, entryPoint: String): Int =
        bundle.entryPoints[entryPoint]
            ?: throw IllegalArgumentException(
                "Entry point '$entryPoint' not found in bundle '${bundle.id}'. " +
                "Available entry points: ${bundle.entryPoints.keys}"
            )
}
