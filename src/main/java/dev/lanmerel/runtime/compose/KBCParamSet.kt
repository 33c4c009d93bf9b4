package dev.lanmerel.runtime.compose

import dev.lanmerel.bytecode.KBCValue

/** Parameters given to an adapter: index i holds parameter i, null where none was given. */
class KBCParamSet(val encodedParams: List<KBCValue?>)

/** Receives the adapter calls that KBC code makes; the base ignores them. */
open class KBCAdapterRegistry {
    /** Called for each composableCall with the adapter id and its parameters. */
    open fun recordTestInvocation(adapterId: Short, params: KBCParamSet) {}
}

/** Builds JVM objects for constructJvm; the base knows no constructor. */
open class KBCConstructorRegistry {
    /** Build the object for [adapterId] from [params]. */
    open fun construct(adapterId: Short, params: KBCParamSet): Any? =
        throw IllegalStateException("No constructor registered for adapter 0x${adapterId.toUShort().toString(16)}.")
}
