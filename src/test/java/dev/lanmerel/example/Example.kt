package dev.lanmerel.example

import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.test.FakeAdapterRegistry
import dev.lanmerel.test.FakeCapabilityRegistry
import dev.lanmerel.test.LanmerelTestRuntime
import dev.lanmerel.test.buildKBCBundle

/**
 * Builds a "greet" function that joins the command-line words into a greeting, hands it to a
 * capability and to an adapter, and returns it; then prints the result and what the fakes saw.
 */
fun main(args: Array<String>) {
    val words = args.toList().ifEmpty { listOf("world") }
    val bundle = buildKBCBundle {
        function("greet") {
            loadString(0, "Hello")
            for ((i, word) in words.withIndex()) {
                loadString(1, if (i == 0) ", " else " ")
                loadString(2, word)
                stringConcat(0, 0, 1, 2)
            }
            loadString(1, "!")
            stringConcat(0, 0, 1)
            invokeCapabilityVoid(1, 0)
            // composableCall parameters are literals written into the code, so the adapter gets
            // the greeting's text as one.
            composableCall(7) { param(0, KBCValue.StringValue("Hello, ${words.joinToString(" ")}!")) }
            returnReg(0)
        }
    }
    val capabilities = FakeCapabilityRegistry().registerLogged(1) { it.single() }
    val adapters = FakeAdapterRegistry()
    val result = LanmerelTestRuntime(capabilities, adapters).execute(bundle, "greet")
    println(result)
    println("capability calls: ${capabilities.calls}")
    println("adapter calls: ${adapters.getCalls()}")
}
