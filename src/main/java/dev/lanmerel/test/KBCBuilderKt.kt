@file:JvmName("KBCBuilderKt")

package dev.lanmerel.test

import dev.lanmerel.bytecode.CapabilityManifest
import dev.lanmerel.bytecode.LanmerelBundle

// ─── Bundle builders ──────────────────────────────────────────────────────────

/**
 * Build a minimal single-function test [LanmerelBundle].
 *
 * The function is always at index 0.
 *
 * @param localCount      Number of locals (default 16).
 * @param parameterCount  Parameters the function declares (default 0).
 * @param build           KBC builder DSL block.
 */
fun buildTestBundle(
    localCount: Int = 16,
    parameterCount: Int = 0,
    build: KBCBuilder.() -> Unit,
): LanmerelBundle {
    // The DSL block runs completely before build, so the function and its string pool reflect
    // everything it added.
    val builder = KBCBuilder().apply(build)
    // This overload takes no index or name, and the bundle holds only this function, so it sits at
    // index 0.
    val (fn, stringPool) = builder.build(localCount, parameterCount)
    // No entry points are declared, so run this bundle by index; resolving any name against it
    // throws.
    return LanmerelBundle(
        id            = "test-bundle",
        version       = 1,
        lanmerelVersion  = 1,
        stringPool    = stringPool.toList(),
        nameTable     = emptyList(),
        capabilities  = CapabilityManifest(emptyList()),
        functions     = listOf(fn),
        classes       = emptyList(),
        components    = emptyList(),
        entryPoints   = emptyMap(),
        debugInfo     = ByteArray(0),
    )
}

/**
 * Build a multi-function test bundle.
 *
 * Each [MultiFnBundleBuilder.function] call adds a function and returns its index.
 * Index 0 is always the first declared function.
 */
fun buildTestBundleMultiFn(build: MultiFnBundleBuilder.() -> Unit): LanmerelBundle {
    // Entry points stay empty here; use buildKBCBundle when a test must run functions by name.
    return MultiFnBundleBuilder().apply(build).build()
}

/**
 * Build a [LanmerelBundle] using the [KBCBundleNamedBuilder] DSL. Convenience entry point
 * for tests that need named functions and entry points.
 */
fun buildKBCBundle(configure: KBCBundleNamedBuilder.() -> Unit): LanmerelBundle {
    return KBCBundleNamedBuilder().apply(configure).build()
}
