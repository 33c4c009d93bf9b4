package dev.lanmerel.test

import dev.lanmerel.bytecode.KBCValue

/**
 * Collects (index, value) parameter pairs in the order they are added.
 */
class ParamBuilder {
    private val params = mutableListOf<Pair<Int, KBCValue>>()
    /**
     * Repeated indices are kept as separate pairs, not merged.
     */
    fun param(index: Int, value: KBCValue) { params += index to value }
    internal fun build(): List<Pair<Int, KBCValue>> = params.toList()
}
