package dev.lanmerel.bytecode

/**
 * Ordered pool of distinct strings; code refers to a string by its index here.
 */
class StringPool {
    private val strings = mutableListOf<String>()
    private val indices = mutableMapOf<String, Int>()

    /** Number of strings in the pool. */
    val size: Int get() = strings.size

    /** Index of [value], adding it at the end when it is not in the pool yet. */
    fun intern(value: String): Int = indices.getOrPut(value) {
        strings += value
        strings.size - 1
    }

    /** The string at [index]. */
    operator fun get(index: Int): String = strings[index]

    /** A snapshot of the pool in index order. */
    fun toList(): List<String> = strings.toList()
}
