package dev.lanmerel.bytecode

/**
 * Ordered pool of distinct strings; code refers to a string by its index here.
 */
class StringPool {
    private val strings = mutableListOf<String>()
    private val indices = mutableMapOf<String, Int>()

    /** Index of [value], adding it at the end when it is not in the pool yet. */
    fun intern(value: String): Int = indices.getOrPut(value) {
        strings += value
        strings.size - 1
    }

    /** A snapshot of the pool in index order. */
    fun toList(): List<String> = strings.toList()
}
