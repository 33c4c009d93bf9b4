/*
 * Interprets the functions of a bundle. execute and executeSuspend open a coroutine scope and call
 * one function. call builds a Frame of registers over that function's code, and run decodes one
 * opcode after another until a return. Each opcode byte is followed by its operands: mostly
 * register bytes, plus int32 jump targets and u16 indices into the bundle's string pool, name
 * table, classes and functions. Calls nest by recursion into call, so an exception that a callee
 * does not handle is thrown out of the caller's instruction and matched against the caller's try
 * regions. Every frame of an execution shares the scope field.
 */
package dev.lanmerel.runtime.vm

import dev.lanmerel.bytecode.KBCClass
import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.compose.KBCAdapterRegistry
import dev.lanmerel.runtime.compose.KBCConstructorRegistry
import dev.lanmerel.runtime.compose.KBCParamSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlin.coroutines.CoroutineContext
import java.nio.ByteBuffer

/** An object of a bundle class, with [KBCClass.fieldCount] fields. */
class KBCObject(val kbcClass: KBCClass) {
    /** The field values by index; all start null. */
    val fields = arrayOfNulls<Any?>(kbcClass.fieldCount)
}

/**
 * Interprets the functions of [bundle]. Registers hold JVM objects; the code reaches its host
 * through the capability, adapter and constructor registries.
 */
class LanmerelVM(
    private val bundle: LanmerelBundle,
    private val capabilityRegistry: CapabilityRegistry,
    private val adapterRegistry: KBCAdapterRegistry,
    private val constructorRegistry: KBCConstructorRegistry,
) {
    /** Run function [fnIdx] with [args] and return its result, blocking the calling thread. */
    fun execute(fnIdx: Int, args: List<Any?>): Any? = runBlocking { executeSuspend(fnIdx, args) }

    /** The execution's own scope: launched effects and collectAsState run in it. */
    private lateinit var scope: CoroutineScope

    /**
     * Run function [fnIdx] with [args] in a coroutine scope of its own and return its result once
     * the work it launched is done.
     */
    suspend fun executeSuspend(fnIdx: Int, args: List<Any?>): Any? = coroutineScope {
        // Every frame of this execution launches into this scope through opcodes 0x79 and 0x85.
        // coroutineScope waits for those children, so executeSuspend returns only after they
        // complete.
        scope = this
        call(fnIdx, args)
    }

    /** One call of a function: its registers and its code, read from the current pc. */
    private class Frame(val fn: KBCFunction, val regs: Array<Any?>) {
        /**
         * A wrapped ByteBuffer reads big-endian by default, which matches how KBCCodeBuffer writes
         * multi-byte values.
         */
        val code: ByteBuffer = ByteBuffer.wrap(fn.code)

        /** The result of the last suspending call; Unit after a suspend point. */
        var resumeValue: Any? = null

        /** Open try regions, innermost last: handler pc and exception type name. */
        val handlers = ArrayDeque<Pair<Int, String>>()

        /** The exception that the handler being run caught. */
        var caught: Throwable? = null

        /**
         * The mask makes register, count and index bytes read as 0..255 instead of signed values.
         */
        fun u8() = code.get().toInt() and 0xFF
        fun u16() = code.getShort().toInt() and 0xFFFF

        /** The value of the register named by the next operand byte. */
        fun arg() = regs[u8()]

        /** A count byte, then that many register operands: their values. */
        fun args() = List(u8()) { arg() }

        /** A count byte, then (index byte, encoded value) pairs: the parameter set they give. */
        fun params(): KBCParamSet {
            // Example: pairs (0, A) and (3, B) give a list of size 4, [A, null, null, B]. A count
            // of 0 gives an empty set. If an index repeats, the later value wins.
            val pairs = List(u8()) { u8() to KBCValue.decode(code) }
            val values = arrayOfNulls<KBCValue>((pairs.maxOfOrNull { it.first } ?: -1) + 1)
            pairs.forEach { (index, value) -> values[index] = value }
            return KBCParamSet(values.asList())
        }

        /**
         * Operands are read as the destination register first, then the source register. A source
         * of the wrong type fails the cast with ClassCastException.
         */
        inline fun <reified T> unary(op: (T) -> Any?) {
            val dst = u8()
            regs[dst] = op(arg() as T)
        }

        /**
         * The layout is destination, left operand, right operand, read in that order. Both
         * operands are cast to T before the operation runs.
         */
        inline fun <reified T> binary(op: (T, T) -> Any?) {
            val dst = u8()
            regs[dst] = op(arg() as T, arg() as T)
        }
    }

    /** Returned by [run] when control reaches the end of the range it was asked to run. */
    private object BodyEnd

    /**
     * The register array is at least as long as the argument list, so passing more arguments than
     * localCount cannot overflow it. An end of -1 never equals a position, so a full call never
     * returns BodyEnd.
     */
    private suspend fun call(fnIdx: Int, args: List<Any?>): Any? {
        val fn = bundle.functions[fnIdx]
        val regs = arrayOfNulls<Any?>(maxOf(fn.localCount, args.size))
        args.forEachIndexed { i, arg -> regs[i] = arg }
        return run(Frame(fn, regs), 0, -1)
    }

    /**
     * Run [f]'s code from [start] until a return, which gives its value, or until the pc reaches
     * [end], which gives [BodyEnd]. Running off the end of the code returns Unit.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun run(f: Frame, start: Int, end: Int): Any? {
        val c = f.code
        val r = f.regs
        c.position(start)
        while (c.hasRemaining()) {
            // The end check comes before decoding, so a loop body stops exactly at its end pc
            // without running the instruction there.
            if (c.position() == end) return BodyEnd
            // The opcode's own position is kept so that the unknown-opcode error can report it.
            val pc = c.position()
            try {
                when (val op = f.u8()) {
                    0x00, 0xF1 -> {}
                    // The literal operands follow the destination byte: 4 bytes for Int and Float
                    // bits, 8 bytes for Long and Double bits.
                    0x01 -> r[f.u8()] = c.getInt()
                    0x02 -> r[f.u8()] = c.getLong()
                    0x03 -> r[f.u8()] = Float.fromBits(c.getInt())
                    0x04 -> r[f.u8()] = Double.fromBits(c.getLong())
                    0x05 -> r[f.u8()] = true
                    0x06 -> r[f.u8()] = false
                    0x07 -> r[f.u8()] = null
                    0x08 -> r[f.u8()] = bundle.stringPool[f.u16()]
                    0x09 -> r[f.u8()] = Unit
                    // These opcodes copy a register unchanged: destination first, then source.
                    0x0A, 0xA3, 0xA5, 0xA7, 0xA9, 0xAB -> f.unary<Any?> { it }
                    0x0B -> f.binary<Double> { a, b -> a + b }
                    0x0C -> f.binary<Double> { a, b -> a - b }
                    0x0D -> f.binary<Double> { a, b -> a * b }
                    0x0E -> f.binary<Double> { a, b -> a / b }
                    // Int arithmetic follows the JVM: it wraps on overflow, and division or
                    // remainder by zero throws ArithmeticException.
                    0x10 -> f.binary<Int> { a, b -> a + b }
                    0x11 -> f.binary<Int> { a, b -> a - b }
                    0x12 -> f.binary<Int> { a, b -> a * b }
                    0x13 -> f.binary<Int> { a, b -> a / b }
                    0x14 -> f.binary<Int> { a, b -> a % b }
                    0x15 -> f.unary<Int> { -it }
                    0x16 -> f.binary<Long> { a, b -> a + b }
                    0x17 -> f.binary<Long> { a, b -> a - b }
                    0x18 -> f.binary<Long> { a, b -> a * b }
                    0x19 -> f.binary<Long> { a, b -> a / b }
                    0x1A -> f.binary<Long> { a, b -> a % b }
                    0x1B -> f.unary<Long> { -it }
                    0x1C -> f.binary<Float> { a, b -> a + b }
                    0x1D -> f.binary<Float> { a, b -> a - b }
                    0x1E -> f.binary<Float> { a, b -> a * b }
                    0x1F -> f.binary<Float> { a, b -> a / b }
                    0x20 -> f.binary<Any?> { a, b -> a == b }
                    0x21 -> f.binary<Any?> { a, b -> a != b }
                    // The comparisons call compareTo on the left operand. Both operands must be
                    // Comparable, and mixing types such as Int and Long fails inside compareTo.
                    0x22 -> f.binary<Comparable<Any?>> { a, b -> a < b }
                    0x23 -> f.binary<Comparable<Any?>> { a, b -> a <= b }
                    0x24 -> f.binary<Comparable<Any?>> { a, b -> a > b }
                    0x25 -> f.binary<Comparable<Any?>> { a, b -> a >= b }
                    0x26 -> f.binary<Any?> { a, b -> a === b }
                    0x27 -> f.unary<Any?> { it == null }
                    0x28 -> f.unary<Any?> { it != null }
                    0x29 -> f.unary<Boolean> { !it }
                    // Jump targets are absolute byte offsets into the function's code, not offsets
                    // relative to the jump.
                    0x30 -> c.position(c.getInt())
                    // The layout is a condition register followed by an int32 target. Only the
                    // exact value true or false counts, so jumpIfTrue on a non-Boolean falls
                    // through.
                    0x31, 0x32, 0x33, 0x34 -> {
                        val value = f.arg()
                        val target = c.getInt()
                        val taken = when (op) {
                            0x31 -> value == true
                            0x32 -> value == false
                            0x33 -> value == null
                            else -> value != null
                        }
                        if (taken) c.position(target)
                    }
                    0x35 -> {
                        // Register byte 255 means the function returns Unit.
                        val src = f.u8()
                        return if (src == 255) Unit else r[src]
                    }
                    0x36 -> throw f.arg() as Throwable
                    // This pushes a try region: an int32 handler pc, then a name-table index for
                    // the exception type it catches.
                    0x37 -> {
                        val handlerPc = c.getInt()
                        f.handlers.addLast(handlerPc to bundle.nameTable[f.u16()])
                    }
                    0x38 -> f.handlers.removeLast()
                    0x40 -> {
                        val dst = f.u8()
                        r[dst] = KBCObject(bundle.classes[f.u16()])
                    }
                    0x41 -> {
                        val dst = f.u8()
                        r[dst] = (f.arg() as KBCObject).fields[f.u16()]
                    }
                    // Kotlin evaluates the object register, then the field index, then the value
                    // register, so that is the operand order.
                    0x42 -> (f.arg() as KBCObject).fields[f.u16()] = f.arg()
                    0x43 -> {
                        val dst = f.u8()
                        val obj = f.arg() as KBCObject
                        // The receiver is passed as argument 0, so the method sees it in register
                        // 0 and its other arguments from register 1.
                        r[dst] = call(obj.kbcClass.methods[f.u16()], listOf(obj) + f.args())
                    }
                    0x44 -> {
                        val dst = f.u8()
                        val kbcClass = bundle.classes[f.u16()]
                        r[dst] = call(kbcClass.methods[f.u16()], f.args())
                    }
                    // Opcode 0x45 stores whether the value is an instance of the type. 0xA0
                    // returns the value or throws, and 0xA1 returns the value or null. A null
                    // value never matches a type, so 0xA0 throws on null.
                    0x45, 0xA0, 0xA1 -> {
                        val dst = f.u8()
                        val value = f.arg()
                        val typeName = bundle.nameTable[f.u16()]
                        val isType = isInstance(value, typeName)
                        r[dst] = when {
                            op == 0x45 -> isType
                            isType -> value
                            op == 0xA1 -> null
                            else -> throw ClassCastException("Value $value is not of type $typeName.")
                        }
                    }
                    0x50 -> {
                        val dst = f.u8()
                        r[dst] = capabilityRegistry.invoke(c.getShort(), f.args())
                    }
                    0x51 -> capabilityRegistry.invoke(c.getShort(), f.args())
                    0x52 -> {
                        val dst = f.u8()
                        // The result is also kept as resumeValue, so a later 0x71 can load it
                        // again.
                        f.resumeValue = capabilityRegistry.invoke(c.getShort(), f.args())
                        r[dst] = f.resumeValue
                    }
                    0x60 -> r[f.u8()] = mutableListOf<Any?>()
                    0x61 -> (f.arg() as MutableList<Any?>).add(f.arg())
                    0x62 -> f.binary<Any?> { list, index -> (list as List<*>)[index as Int] }
                    0x63 -> f.unary<List<*>> { it.size }
                    0x64 -> {
                        val list = f.arg() as Iterable<*>
                        val elemReg = f.u8()
                        // The body runs from just after this instruction up to bodyEnd. The
                        // element register receives each item in turn.
                        val bodyEnd = c.getInt()
                        val bodyStart = c.position()
                        for (element in list) {
                            r[elemReg] = element
                            val result = run(f, bodyStart, bodyEnd)
                            // A return inside the body, including running off the end of the code,
                            // which gives Unit, ends this function with that value.
                            if (result !== BodyEnd) return result
                        }
                        // An empty list skips the body entirely, because the position jumps
                        // straight to bodyEnd.
                        c.position(bodyEnd)
                    }
                    0x68 -> r[f.u8()] = mutableMapOf<Any?, Any?>()
                    0x69 -> (f.arg() as MutableMap<Any?, Any?>)[f.arg()] = f.arg()
                    0x6A -> f.binary<Any?> { map, key -> (map as Map<*, *>)[key] }
                    0x70 -> {
                        // yield lets other coroutines run. Execution then resumes at the pc
                        // recorded for contId, and first throws NoSuchElementException when the
                        // table has no such entry.
                        val contId = c.getInt()
                        yield()
                        f.resumeValue = Unit
                        c.position(f.fn.continuationTable.first { it.contId == contId }.pc)
                    }
                    0x71 -> r[f.u8()] = f.resumeValue
                    0x72 -> r[f.u8()] = f.caught
                    0x73 -> {
                        // The scope register is read after the arguments. The launched call's
                        // result is discarded.
                        val fnIdx = f.u16()
                        val args = f.args()
                        (f.arg() as CoroutineScope).launch { call(fnIdx, args) }
                    }
                    0x74 -> {
                        val dst = f.u8()
                        val fnIdx = f.u16()
                        val args = f.args()
                        r[dst] = (f.arg() as CoroutineScope).async { call(fnIdx, args) }
                    }
                    0x75 -> {
                        val dst = f.u8()
                        f.resumeValue = (f.arg() as Deferred<*>).await()
                        r[dst] = f.resumeValue
                    }
                    // The capability is called with no arguments and must return a
                    // CoroutineContext. The destination register comes last, after the arguments.
                    0x76 -> {
                        val capId = c.getShort()
                        val fnIdx = f.u16()
                        val args = f.args()
                        val dst = f.u8()
                        val context = capabilityRegistry.invoke(capId, emptyList()) as CoroutineContext
                        f.resumeValue = withContext(context) { call(fnIdx, args) }
                        r[dst] = f.resumeValue
                    }
                    0x77 -> (f.arg() as FlowCollector<Any?>).emit(f.arg())
                    0x78 -> {
                        val flow = f.arg() as Flow<*>
                        val fnIdx = f.u16()
                        val dst = f.u8()
                        // The function is called once per element with that element as its only
                        // argument. The instruction suspends until the flow completes.
                        flow.collect { call(fnIdx, listOf(it)) }
                        r[dst] = Unit
                    }
                    0x79 -> {
                        val dst = f.u8()
                        val flow = f.arg() as Flow<*>
                        // The state starts with the initial register's value and is returned at
                        // once. Collection keeps updating it inside the execution scope, which
                        // executeSuspend waits for.
                        val state = MutableStateFlow(f.arg())
                        scope.launch { flow.collect { state.value = it } }
                        r[dst] = state
                    }
                    0x80 -> call(f.u16(), f.args())
                    0x81, 0x83 -> {
                        val dst = f.u8()
                        val fnIdx = f.u16()
                        // Opcode 0x81 reads its argument registers only to move past them; both
                        // 0x81 and 0x83 call the function with no arguments.
                        if (op == 0x81) f.args()
                        val value = call(fnIdx, emptyList())
                        r[dst] = if (op == 0x83) MutableStateFlow(value) else value
                    }
                    0x82 -> f.unary<Any?> { MutableStateFlow(it) }
                    0x84, 0x85, 0x86 -> {
                        val fnIdx = f.u16()
                        f.args()
                        // All three read and drop their arguments. Only 0x85 runs the function in
                        // the execution scope without waiting; the others call it in place.
                        if (op == 0x85) scope.launch { call(fnIdx, emptyList()) } else call(fnIdx, emptyList())
                    }
                    0x87 -> {
                        val dst = f.u8()
                        r[dst] = capabilityRegistry.invoke(c.getShort(), emptyList())
                    }
                    0x88 -> {
                        // A one-byte operand is read and dropped before the function index.
                        f.u8()
                        call(f.u16(), emptyList())
                    }
                    0x90 -> {
                        val dst = f.u8()
                        // Values are joined through toString, so null becomes "null" and 12
                        // becomes "12".
                        r[dst] = f.args().joinToString("")
                    }
                    0x91 -> f.unary<String> { it.length }
                    0x92 -> {
                        val dst = f.u8()
                        // The layout is destination, string, begin index, end index, where the end
                        // is exclusive.
                        r[dst] = (f.arg() as String).substring(f.arg() as Int, f.arg() as Int)
                    }
                    0x93 -> f.unary<Int> { it.toString() }
                    0xA2 -> f.unary<Any?> { it as Int }
                    0xA4 -> f.unary<Any?> { it as Long }
                    0xA6 -> f.unary<Any?> { it as Float }
                    0xA8 -> f.unary<Any?> { it as Double }
                    0xAA -> f.unary<Any?> { it as Boolean }
                    // The operands are the adapter id followed by the parameter list that params
                    // decodes.
                    0xB0 -> adapterRegistry.recordTestInvocation(c.getShort(), f.params())
                    0xB1 -> {
                        val dst = f.u8()
                        r[dst] = constructorRegistry.construct(c.getShort(), f.params())
                    }
                    0xF0 -> println(f.arg())
                    else -> throw IllegalStateException(
                        "Unknown opcode 0x${op.toString(16).uppercase()} at pc $pc of function '${f.fn.name}'."
                    )
                }
            } catch (e: Throwable) {
                // lastOrNull searches from the innermost region outward. With no matching region,
                // the exception leaves this run and reaches the caller's frame.
                val handler = f.handlers.lastOrNull { isInstance(e, it.second) } ?: throw e
                // This pops the skipped inner regions and the matching one. For example, with
                // regions [A, B] where only A matches, B and then A are removed.
                while (f.handlers.removeLast() !== handler) continue
                f.caught = e
                // The handler reads the caught exception through 0x72 and runs in the same frame
                // with the same registers.
                c.position(handler.first)
            }
        }
        // Running off the end of the code counts as returning Unit.
        return Unit
    }

    /** Whether [value] is of type [typeName]: a bundle class by its name, else a JVM class by its name. */
    private fun isInstance(value: Any?, typeName: String): Boolean =
        if (bundle.classes.any { it.name == typeName }) {
            // A bundle class name matches only a KBCObject of a class with that exact name; a
            // plain JVM object never matches it.
            value is KBCObject && value.kbcClass.name == typeName
        } else {
            // Any other name is loaded as a JVM class. An unknown name throws
            // ClassNotFoundException, which the enclosing try regions can catch like any other
            // exception.
            Class.forName(typeName).isInstance(value)
        }
}
