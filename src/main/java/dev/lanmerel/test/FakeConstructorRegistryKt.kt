@file:JvmName("FakeConstructorRegistryKt")

package dev.lanmerel.test

/**
 * Fluent builder for [FakeConstructorRegistry]: creates a registry and
 * configures it with [block].
 */
fun fakeConstructorRegistry(
    block: FakeConstructorRegistry.() -> Unit = {},
): FakeConstructorRegistry = FakeConstructorRegistry().also(block)
