/*
 * Assembles a test LanmerelBundle from functions built with KBCBuilder. Each function is stored at
 * the next index and listed as an entry point under its name. All functions share one string pool,
 * and build() then packs the functions, pool and entry points into a bundle with fixed test
 * metadata and empty class, component and capability tables.
 */
package dev.lanmerel.test

import dev.lanmerel.bytecode.CapabilityManifest
import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.bytecode.StringPool

/**
 * Builder used inside [buildKBCBundle]. Each [function] call adds a new function and
 * registers it as an entry point under its name.
 */
class KBCBundleNamedBuilder {

    private val functions = mutableListOf<KBCFunction>()
    /**
     * Every function's KBCBuilder gets this same pool, and its contents become the bundle's one
     * string pool.
     */
    private val stringPool = StringPool()
    private val entryPoints = mutableMapOf<String, Int>()

    fun function(
        name: String,
        localCount: Int = 16,
        parameterCount: Int = 0,
        isSuspendable: Boolean = false,
        isComposable: Boolean = false,
        build: KBCBuilder.() -> Unit,
    ): Int {
        // Names become entryPoints keys, so a repeated name throws IllegalArgumentException before
        // anything is built or appended.
        require(name !in entryPoints) { "Function '$name' is already declared in this bundle." }
        // The index is read before appending, so the first function is 0, the second 1, and it
        // matches fn's position in functions.
        val functionIndex = functions.size
        val (fn, _) = KBCBuilder(stringPool).apply(build).build(
            functionIndex,
            name,
            localCount,
            parameterCount,
            isSuspendable,
            isComposable,
        )
        functions += fn
        entryPoints[name] = functionIndex
        return functionIndex
    }

    /**
     * Functions and entry points are copied, so later function calls leave an already built bundle
     * unchanged.
     */
    internal fun build(): LanmerelBundle = LanmerelBundle(
        id = "test-bundle",
        version = 1,
        lanmerelVersion = 1,
        stringPool = stringPool.toList(),
        nameTable = emptyList(),
        capabilities = CapabilityManifest(emptyList()),
        functions = functions.toList(),
        classes = emptyList(),
        components = emptyList(),
        entryPoints = entryPoints.toMap(),
        debugInfo = ByteArray(0),
    )
}
