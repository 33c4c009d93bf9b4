/*
 * Assembles a test LanmerelBundle from functions built with KBCBuilder, numbering them in call
 * order from 0 and sharing one string pool among them. No entry-point map is kept, so the bundle's
 * entryPoints is empty and callers reach functions by the returned index.
 */
package dev.lanmerel.test

import dev.lanmerel.bytecode.CapabilityManifest
import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.bytecode.StringPool

// ─── Bundle builders ──────────────────────────────────────────────────────────

/**
 * Builder used inside [buildTestBundleMultiFn].
 *
 * Call [function] to add functions; each returns its index.
 * Entry point is always index 0.
 */
class MultiFnBundleBuilder {

    private val functions = mutableListOf<KBCFunction>()
    private val stringPool = StringPool()

    /**
     * The default name is fn plus the current count, giving fn0, fn1 and so on; repeated names are
     * not rejected.
     */
    fun function(
        name: String = "fn${functions.size}",
        localCount: Int = 16,
        parameterCount: Int = 0,
        isSuspendable: Boolean = false,
        isComposable: Boolean = false,
        build: KBCBuilder.() -> Unit,
    ): Int {
        // The index is read before appending, so it equals fn's position in functions.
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
        return functionIndex
    }

    /**
     * With entryPoints empty, running by name in LanmerelTestRuntime throws
     * IllegalArgumentException, so functions are run by index.
     */
    internal fun build(): LanmerelBundle = LanmerelBundle(
        id           = "test-bundle",
        version      = 1,
        lanmerelVersion = 1,
        stringPool   = stringPool.toList(),
        nameTable    = emptyList(),
        capabilities = CapabilityManifest(emptyList()),
        functions    = functions.toList(),
        classes      = emptyList(),
        components   = emptyList(),
        entryPoints  = emptyMap(),
        debugInfo    = ByteArray(0),
    )
}
