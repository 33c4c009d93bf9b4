@file:JvmName("FakeCapabilityRegistryKt")

package dev.lanmerel.test

/**
 * Unlike fakeAdapterRegistry, the block here has no default and must be passed.
 */
fun fakeCapabilityRegistry(block: FakeCapabilityRegistry.() -> Unit): FakeCapabilityRegistry =
    FakeCapabilityRegistry().apply(block)
