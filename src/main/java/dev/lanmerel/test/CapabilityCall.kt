package dev.lanmerel.test

/** Log entry for each recorded capability invocation. */
data class CapabilityCall(val id: Short, val args: List<Any?>, val result: Any?)
