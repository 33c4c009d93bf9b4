package dev.lanmerel.bytecode

/** Where execution resumes after suspend point [contId]: the pc of the next instruction. */
data class KBCContinuationEntry(val contId: Int, val pc: Int)

/**
 * One function of a bundle: its code and the registers it needs. Arguments arrive in registers
 * 0 until [parameterCount].
 */
class KBCFunction(
    val index: Int,
    val name: String,
    val localCount: Int,
    val parameterCount: Int,
    val isSuspendable: Boolean,
    val isComposable: Boolean,
    val code: ByteArray,
    val constantPool: List<KBCValue>,
    val continuationTable: List<KBCContinuationEntry>,
)

/** The capability ids a bundle asks its host for. */
data class CapabilityManifest(val capabilityIds: List<Short>)

/** A class of the bundle: its objects have [fieldCount] fields; [methods] are function indices. */
data class KBCClass(val name: String, val fieldCount: Int, val methods: List<Int>)

/**
 * A unit of KBC code: its functions, the string pool their loadString indices refer to, the type
 * names their type operands refer to ([nameTable]) and the entry points by name.
 */
data class LanmerelBundle(
    val id: String,
    val version: Int,
    val lanmerelVersion: Int,
    val stringPool: List<String>,
    val nameTable: List<String>,
    val capabilities: CapabilityManifest,
    val functions: List<KBCFunction>,
    val classes: List<KBCClass>,
    val components: List<String>,
    val entryPoints: Map<String, Int>,
    val debugInfo: ByteArray,
)
