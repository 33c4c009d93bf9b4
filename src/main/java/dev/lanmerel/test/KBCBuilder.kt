/*
 * Builds register-based bytecode for tests and wraps it into LanmerelBundle values. A KBCBuilder
 * appends encoded instructions to its KBCCodeBuffer as its DSL methods are called, and records a
 * continuation entry at each suspend point. Its build methods snapshot the code and continuation
 * table into a KBCFunction, paired with the string pool that loadString filled. The top-level
 * functions run a DSL block on a fresh builder and pass the result to the LanmerelBundle
 * constructor, or delegate to MultiFnBundleBuilder and KBCBundleNamedBuilder. Instructions are
 * laid down in call order, so a jump to later code must be patched once the target pc is known.
 */
@file:JvmName("KBCBuilderKt")

package dev.lanmerel.test

import dev.lanmerel.bytecode.CapabilityManifest
import dev.lanmerel.bytecode.KBCCodeBuffer
import dev.lanmerel.bytecode.KBCContinuationEntry
import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.bytecode.StringPool

/**
 * Emits one function's bytecode: each instruction is a one-byte opcode followed by its operands,
 * with registers as single bytes, pool, class, method and adapter indices as shorts, and jump
 * targets as absolute Ints. Strings are interned into [stringPool], the bundle's pool when a
 * bundle builder shares one among its functions.
 */
public class KBCBuilder(private val stringPool: StringPool = StringPool()) {
    /**
     * Holds the encoded instructions in emission order; its size is the pc of the next
     * instruction, and jump targets are offsets into it.
     */
    private val buffer = KBCCodeBuffer()
    /**
     * Filled only by suspendPoint; if the list is not empty, build marks the function suspendable.
     */
    private val continuationEntries = mutableListOf<KBCContinuationEntry>()

    /**
     * Offset at which the next emitted instruction will start. Reading it just before a label's
     * first instruction gives the absolute target that jump, jumpIfTrue and the other branch
     * methods expect.
     */
    val currentPc: Int get() = buffer.size

    /**
     * Overwrites an Int operand already written, for forward branches: emit the branch with a
     * placeholder target, note the operand's offset, then patch it once the destination is known.
     * The offset is that of the operand, not the opcode: a jump emitted at pc 10 has its target at
     * 11, and a jumpIfFalse at pc 20 has it at 22, after the opcode and the condition register.
     */
    public fun patchJumpTarget(offset: Int, target: Int) {
        buffer.patchInt(offset, target)
    }

    public fun nop() { buffer.writeRaw(0x00) }

    /**
     * Layout is opcode, destination register byte, then the full Int value.
     */
    public fun loadInt(dst: Int, value: Int) {
        buffer.writeRaw(0x01)
        buffer.writeByte(dst)
        buffer.writeInt(value)
    }

    public fun loadLong(dst: Int, value: Long) {
        buffer.writeRaw(0x02)
        buffer.writeByte(dst)
        buffer.writeLong(value)
    }

    /**
     * Stored as its raw IEEE bits in an Int, so the exact value, NaN payloads included, survives
     * encoding; loadDouble does the same with a Long.
     */
    public fun loadFloat(dst: Int, value: Float) {
        buffer.writeRaw(0x03)
        buffer.writeByte(dst)
        buffer.writeInt(value.toRawBits())
    }

    public fun loadDouble(dst: Int, value: Double) {
        buffer.writeRaw(0x04)
        buffer.writeByte(dst)
        buffer.writeLong(value.toRawBits())
    }

    /**
     * True and false have separate opcodes, so neither needs an operand beyond the destination
     * register.
     */
    public fun loadBoolTrue(dst: Int) {
        buffer.writeRaw(0x05)
        buffer.writeByte(dst)
    }

    public fun loadBoolFalse(dst: Int) {
        buffer.writeRaw(0x06)
        buffer.writeByte(dst)
    }

    public fun loadNull(dst: Int) {
        buffer.writeRaw(0x07)
        buffer.writeByte(dst)
    }

    /**
     * The string is interned before any byte is written, so the short operand is the index the
     * pool returned; the text itself never appears in the code.
     */
    public fun loadString(dst: Int, value: String) {
        val poolIdx = stringPool.intern(value)
        buffer.writeRaw(0x08)
        buffer.writeByte(dst)
        buffer.writeShort(poolIdx)
    }

    public fun loadUnit(dst: Int) {
        buffer.writeRaw(0x09)
        buffer.writeByte(dst)
    }

    /**
     * Operands are written destination first, as in every register-to-register instruction here.
     */
    public fun move(dst: Int, src: Int) {
        buffer.writeRaw(0x0A)
        buffer.writeByte(dst)
        buffer.writeByte(src)
    }

    /**
     * Three-register arithmetic all goes through writeTripleReg as opcode, dst, lhs, rhs, one byte
     * each, so addDouble(2, 0, 1) writes four bytes.
     */
    public fun addDouble(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x0B, dst, lhs, rhs)
    public fun subDouble(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x0C, dst, lhs, rhs)
    public fun mulDouble(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x0D, dst, lhs, rhs)
    public fun divDouble(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x0E, dst, lhs, rhs)

    public fun addInt(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x10, dst, lhs, rhs)
    public fun subInt(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x11, dst, lhs, rhs)
    public fun mulInt(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x12, dst, lhs, rhs)
    public fun divInt(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x13, dst, lhs, rhs)
    public fun modInt(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x14, dst, lhs, rhs)
    /**
     * Unary operations use writeDualReg as opcode, dst, src.
     */
    public fun negInt(dst: Int, src: Int) = writeDualReg(0x15, dst, src)

    public fun addLong(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x16, dst, lhs, rhs)
    public fun subLong(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x17, dst, lhs, rhs)
    public fun mulLong(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x18, dst, lhs, rhs)
    public fun divLong(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x19, dst, lhs, rhs)
    public fun modLong(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x1A, dst, lhs, rhs)
    public fun negLong(dst: Int, src: Int) = writeDualReg(0x1B, dst, src)

    public fun addFloat(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x1C, dst, lhs, rhs)
    public fun subFloat(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x1D, dst, lhs, rhs)
    public fun mulFloat(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x1E, dst, lhs, rhs)
    public fun divFloat(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x1F, dst, lhs, rhs)

    /**
     * Comparisons leave their result in dst; cmpRefEq has an opcode of its own, apart from cmpEq.
     */
    public fun cmpEq(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x20, dst, lhs, rhs)
    public fun cmpNeq(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x21, dst, lhs, rhs)
    public fun cmpLt(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x22, dst, lhs, rhs)
    public fun cmpLte(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x23, dst, lhs, rhs)
    public fun cmpGt(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x24, dst, lhs, rhs)
    public fun cmpGte(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x25, dst, lhs, rhs)
    public fun cmpRefEq(dst: Int, lhs: Int, rhs: Int) = writeTripleReg(0x26, dst, lhs, rhs)

    public fun isNull(dst: Int, src: Int) = writeDualReg(0x27, dst, src)
    public fun isNotNull(dst: Int, src: Int) = writeDualReg(0x28, dst, src)
    public fun not(dst: Int, src: Int) = writeDualReg(0x29, dst, src)

    /**
     * The target is absolute, not relative to this instruction, so inserting code moves every
     * target that points past the insertion.
     */
    public fun jump(target: Int) {
        buffer.writeRaw(0x30)
        buffer.writeInt(target)
    }

    /**
     * Conditional branches put the tested register before the target, so when patching, the target
     * operand starts two bytes after the instruction.
     */
    public fun jumpIfTrue(cond: Int, target: Int) {
        buffer.writeRaw(0x31)
        buffer.writeByte(cond)
        buffer.writeInt(target)
    }

    public fun jumpIfFalse(cond: Int, target: Int) {
        buffer.writeRaw(0x32)
        buffer.writeByte(cond)
        buffer.writeInt(target)
    }

    public fun jumpIfNull(src: Int, target: Int) {
        buffer.writeRaw(0x33)
        buffer.writeByte(src)
        buffer.writeInt(target)
    }

    public fun jumpIfNotNull(src: Int, target: Int) {
        buffer.writeRaw(0x34)
        buffer.writeByte(src)
        buffer.writeInt(target)
    }

    /**
     * returnReg(255) writes the same bytes as returnVoid, so register 255 cannot carry a returned
     * value.
     */
    public fun returnReg(src: Int) {
        buffer.writeRaw(0x35)
        buffer.writeByte(src)
    }

    public fun returnVoid() {
        buffer.writeRaw(0x35)
        // Register 255 marks a return without a value.
        buffer.writeByte(255)
    }

    public fun throwReg(src: Int) {
        buffer.writeRaw(0x36)
        buffer.writeByte(src)
    }

    /**
     * handlerPC is absolute and comes before the exception type index; for a handler placed later,
     * patch it at the instruction's pc plus one. endTry closes the region and has no operands.
     */
    public fun tryCatch(handlerPC: Int, exceptionTypeIdx: Int) {
        buffer.writeRaw(0x37)
        buffer.writeInt(handlerPC)
        buffer.writeShort(exceptionTypeIdx)
    }

    public fun endTry() = buffer.writeRaw(0x38)

    /**
     * Class, field, method and type indices are shorts, registers single bytes; setField writes
     * the object register, the field index, then the source register, in parameter order.
     */
    public fun newInstance(dst: Int, classIdx: Int) {
        buffer.writeRaw(0x40)
        buffer.writeByte(dst)
        buffer.writeShort(classIdx)
    }

    public fun getField(dst: Int, obj: Int, fieldIdx: Int) {
        buffer.writeRaw(0x41)
        buffer.writeByte(dst)
        buffer.writeByte(obj)
        buffer.writeShort(fieldIdx)
    }

    public fun setField(obj: Int, fieldIdx: Int, src: Int) {
        buffer.writeRaw(0x42)
        buffer.writeByte(obj)
        buffer.writeShort(fieldIdx)
        buffer.writeByte(src)
    }

    /**
     * Argument lists are length-prefixed: a count byte, then one byte per register. For example,
     * invokeVirtual(0, 1, 5, 2, 3) writes the opcode, 0, 1, the short 5, the count 2, then 2 and
     * 3.
     */
    public fun invokeVirtual(dst: Int, obj: Int, methodIdx: Int, vararg argRegs: Int) {
        buffer.writeRaw(0x43)
        buffer.writeByte(dst)
        buffer.writeByte(obj)
        buffer.writeShort(methodIdx)
        buffer.writeByte(argRegs.size)
        argRegs.forEach { buffer.writeByte(it) }
    }

    public fun invokeStatic(dst: Int, classIdx: Int, methodIdx: Int, vararg argRegs: Int) {
        buffer.writeRaw(0x44)
        buffer.writeByte(dst)
        buffer.writeShort(classIdx)
        buffer.writeShort(methodIdx)
        buffer.writeByte(argRegs.size)
        argRegs.forEach { buffer.writeByte(it) }
    }

    public fun instanceof_(dst: Int, obj: Int, typeIdx: Int) {
        buffer.writeRaw(0x45)
        buffer.writeByte(dst)
        buffer.writeByte(obj)
        buffer.writeShort(typeIdx)
    }

    /**
     * The three capability calls share the layout capId, count, arguments; the Void form drops the
     * dst byte, and the Suspend form differs only in opcode. None of them adds a continuation
     * entry, so a function that only calls invokeCapabilitySuspend is marked suspendable only if
     * build is told so.
     */
    public fun invokeCapability(dst: Int, capId: Int, vararg argRegs: Int) {
        buffer.writeRaw(0x50)
        buffer.writeByte(dst)
        buffer.writeShort(capId)
        buffer.writeByte(argRegs.size)
        argRegs.forEach { buffer.writeByte(it) }
    }

    public fun invokeCapabilityVoid(capId: Int, vararg argRegs: Int) {
        buffer.writeRaw(0x51)
        buffer.writeShort(capId)
        buffer.writeByte(argRegs.size)
        argRegs.forEach { buffer.writeByte(it) }
    }

    public fun invokeCapabilitySuspend(dst: Int, capId: Int, vararg argRegs: Int) {
        buffer.writeRaw(0x52)
        buffer.writeByte(dst)
        buffer.writeShort(capId)
        buffer.writeByte(argRegs.size)
        argRegs.forEach { buffer.writeByte(it) }
    }

    public fun listNew(dst: Int) {
        buffer.writeRaw(0x60)
        buffer.writeByte(dst)
    }

    public fun listAdd(listReg: Int, elementReg: Int) {
        buffer.writeRaw(0x61)
        buffer.writeByte(listReg)
        buffer.writeByte(elementReg)
    }

    /**
     * listGet takes the index from a register, not an immediate.
     */
    public fun listGet(dst: Int, listReg: Int, idxReg: Int) = writeTripleReg(0x62, dst, listReg, idxReg)
    public fun listSize(dst: Int, listReg: Int) = writeDualReg(0x63, dst, listReg)

    /**
     * bodyEndPC is absolute and comes last, at the instruction's pc plus three, so it can be
     * patched after the loop body is emitted.
     */
    public fun listForEach(listReg: Int, elemReg: Int, bodyEndPC: Int) {
        buffer.writeRaw(0x64)
        buffer.writeByte(listReg)
        buffer.writeByte(elemReg)
        buffer.writeInt(bodyEndPC)
    }

    public fun mapNew(dst: Int) {
        buffer.writeRaw(0x68)
        buffer.writeByte(dst)
    }

    /**
     * mapPut puts the map register in writeTripleReg's first slot, so that slot is not always a
     * destination.
     */
    public fun mapPut(mapReg: Int, keyReg: Int, valueReg: Int) = writeTripleReg(0x69, mapReg, keyReg, valueReg)
    public fun mapGet(dst: Int, mapReg: Int, keyReg: Int) = writeTripleReg(0x6A, dst, mapReg, keyReg)

    /**
     * The entry records currentPc after the opcode and contId are written, so it points at the
     * instruction after the suspend point, not at the suspend point itself. Reusing a contId adds
     * a second entry; nothing here checks for duplicates.
     */
    public fun suspendPoint(contId: Int) {
        buffer.writeRaw(0x70)
        buffer.writeInt(contId)
        continuationEntries.add(KBCContinuationEntry(contId, currentPc))
    }

    public fun resumeValue(dst: Int) {
        buffer.writeRaw(0x71)
        buffer.writeByte(dst)
    }

    public fun resumeException(dst: Int) {
        buffer.writeRaw(0x72)
        buffer.writeByte(dst)
    }

    /**
     * Arguments come as an IntArray rather than vararg because scopeReg follows them; the encoding
     * is fnIdx, count, arguments, then the scope register.
     */
    public fun launch(fnIdx: Int, argRegs: IntArray, scopeReg: Int) {
        buffer.writeRaw(0x73)
        buffer.writeShort(fnIdx)
        buffer.writeByte(argRegs.size)
        argRegs.forEach { buffer.writeByte(it) }
        buffer.writeByte(scopeReg)
    }

    /**
     * Same as launch, with a destination register right after the opcode.
     */
    public fun async(dst: Int, fnIdx: Int, argRegs: IntArray, scopeReg: Int) {
        buffer.writeRaw(0x74)
        buffer.writeByte(dst)
        buffer.writeShort(fnIdx)
        buffer.writeByte(argRegs.size)
        argRegs.forEach { buffer.writeByte(it) }
        buffer.writeByte(scopeReg)
    }

    public fun await(dst: Int, deferredReg: Int) = writeDualReg(0x75, dst, deferredReg)

    /**
     * dst is written last, after the arguments, though it is the third parameter; a reader must
     * skip count argument bytes before it reaches dst.
     */
    public fun withContext(dispatcherCapId: Int, fnIdx: Int, dst: Int, vararg argRegs: Int) {
        buffer.writeRaw(0x76)
        buffer.writeShort(dispatcherCapId)
        buffer.writeShort(fnIdx)
        buffer.writeByte(argRegs.size)
        argRegs.forEach { buffer.writeByte(it) }
        buffer.writeByte(dst)
    }

    public fun flowEmit(flowReg: Int, valueReg: Int) {
        buffer.writeRaw(0x77)
        buffer.writeByte(flowReg)
        buffer.writeByte(valueReg)
    }

    /**
     * The collector is named by function index, a short between the flow register and dst.
     */
    public fun flowCollect(flowReg: Int, collectorFnIdx: Int, dst: Int) {
        buffer.writeRaw(0x78)
        buffer.writeByte(flowReg)
        buffer.writeShort(collectorFnIdx)
        buffer.writeByte(dst)
    }

    public fun collectAsState(dst: Int, flowReg: Int, initialReg: Int) = writeTripleReg(0x79, dst, flowReg, initialReg)

    /**
     * From 0x80 up, opcode literals are Ints outside Byte's range, so they are converted with
     * toByte, which keeps the bit pattern but yields a negative Byte.
     */
    public fun composeCall(composableIdx: Int, vararg argRegs: Int) {
        buffer.writeRaw(0x80.toByte())
        buffer.writeShort(composableIdx)
        buffer.writeByte(argRegs.size)
        argRegs.forEach { buffer.writeByte(it) }
    }

    /**
     * Key registers are counted like call arguments; with no keys, a count byte of 0 is still
     * written.
     */
    public fun composeRemember(dst: Int, calcFnIdx: Int, vararg keyRegs: Int) {
        buffer.writeRaw(0x81.toByte())
        buffer.writeByte(dst)
        buffer.writeShort(calcFnIdx)
        buffer.writeByte(keyRegs.size)
        keyRegs.forEach { buffer.writeByte(it) }
    }

    public fun composeState(dst: Int, initialReg: Int) = writeDualReg(0x82.toByte(), dst, initialReg)

    public fun composeDerived(dst: Int, calcFnIdx: Int) {
        buffer.writeRaw(0x83.toByte())
        buffer.writeByte(dst)
        buffer.writeShort(calcFnIdx)
    }

    /**
     * Side, launched and disposable effects share one layout, a function index then counted key
     * registers, and differ only in opcode.
     */
    public fun composeSideEffect(effectFnIdx: Int, vararg keyRegs: Int) {
        buffer.writeRaw(0x84.toByte())
        buffer.writeShort(effectFnIdx)
        buffer.writeByte(keyRegs.size)
        keyRegs.forEach { buffer.writeByte(it) }
    }

    public fun composeLaunchedEffect(effectFnIdx: Int, vararg keyRegs: Int) {
        buffer.writeRaw(0x85.toByte())
        buffer.writeShort(effectFnIdx)
        buffer.writeByte(keyRegs.size)
        keyRegs.forEach { buffer.writeByte(it) }
    }

    public fun composeDisposableEffect(effectFnIdx: Int, vararg keyRegs: Int) {
        buffer.writeRaw(0x86.toByte())
        buffer.writeShort(effectFnIdx)
        buffer.writeByte(keyRegs.size)
        keyRegs.forEach { buffer.writeByte(it) }
    }

    public fun composeAmbientRead(dst: Int, ambientCapId: Int) {
        buffer.writeRaw(0x87.toByte())
        buffer.writeByte(dst)
        buffer.writeShort(ambientCapId)
    }

    public fun composeKey(keyReg: Int, bodyFnIdx: Int) {
        buffer.writeRaw(0x88.toByte())
        buffer.writeByte(keyReg)
        buffer.writeShort(bodyFnIdx)
    }

    /**
     * Parameters are gathered by running configure on a fresh ParamBuilder before the opcode is
     * written. After a count byte, each parameter is written as its index byte followed by
     * whatever its value's encode puts into the buffer; with the default empty block, only the
     * opcode, adapterId and a count of 0 are written.
     */
    public fun composableCall(adapterId: Short, configure: ParamBuilder.() -> Unit = {}) {
        val params = ParamBuilder().also(configure).build()
        buffer.writeRaw(0xB0.toByte())
        buffer.writeShort(adapterId.toInt())
        buffer.writeByte(params.size)
        for ((index, value) in params) {
            buffer.writeByte(index)
            value.encode(buffer)
        }
    }

    /**
     * Same parameter encoding as composableCall, with a destination register between the opcode
     * and adapterId.
     */
    public fun constructJvm(dst: Int, adapterId: Short, configure: ParamBuilder.() -> Unit = {}) {
        val params = ParamBuilder().also(configure).build()
        buffer.writeRaw(0xB1.toByte())
        buffer.writeByte(dst)
        buffer.writeShort(adapterId.toInt())
        buffer.writeByte(params.size)
        for ((index, value) in params) {
            buffer.writeByte(index)
            value.encode(buffer)
        }
    }

    /**
     * The count goes after dst, then one byte per source register.
     */
    public fun stringConcat(dst: Int, vararg argRegs: Int) {
        buffer.writeRaw(0x90.toByte())
        buffer.writeByte(dst)
        buffer.writeByte(argRegs.size)
        argRegs.forEach { buffer.writeByte(it) }
    }

    public fun stringLength(dst: Int, src: Int) = writeDualReg(0x91.toByte(), dst, src)

    /**
     * start and end are each written as one byte, the same width as a register operand, start
     * first.
     */
    public fun stringSubstr(dst: Int, src: Int, start: Int, end: Int) {
        buffer.writeRaw(0x92.toByte())
        buffer.writeByte(dst)
        buffer.writeByte(src)
        buffer.writeByte(start)
        buffer.writeByte(end)
    }

    public fun intToString(dst: Int, src: Int) = writeDualReg(0x93.toByte(), dst, src)

    /**
     * cast and safeCast share the layout dst, src, short type index and differ only in opcode.
     */
    public fun cast(dst: Int, src: Int, typeIdx: Int) {
        buffer.writeRaw(0xA0.toByte())
        buffer.writeByte(dst)
        buffer.writeByte(src)
        buffer.writeShort(typeIdx)
    }

    public fun safeCast(dst: Int, src: Int, typeIdx: Int) {
        buffer.writeRaw(0xA1.toByte())
        buffer.writeByte(dst)
        buffer.writeByte(src)
        buffer.writeShort(typeIdx)
    }

    /**
     * Box and unbox opcodes alternate per primitive type, all in the dst, src form.
     */
    public fun unboxInt(dst: Int, src: Int) = writeDualReg(0xA2.toByte(), dst, src)
    public fun boxInt(dst: Int, src: Int) = writeDualReg(0xA3.toByte(), dst, src)
    public fun unboxLong(dst: Int, src: Int) = writeDualReg(0xA4.toByte(), dst, src)
    public fun boxLong(dst: Int, src: Int) = writeDualReg(0xA5.toByte(), dst, src)
    public fun unboxFloat(dst: Int, src: Int) = writeDualReg(0xA6.toByte(), dst, src)
    public fun boxFloat(dst: Int, src: Int) = writeDualReg(0xA7.toByte(), dst, src)
    public fun unboxDouble(dst: Int, src: Int) = writeDualReg(0xA8.toByte(), dst, src)
    public fun boxDouble(dst: Int, src: Int) = writeDualReg(0xA9.toByte(), dst, src)
    public fun unboxBoolean(dst: Int, src: Int) = writeDualReg(0xAA.toByte(), dst, src)
    public fun boxBoolean(dst: Int, src: Int) = writeDualReg(0xAB.toByte(), dst, src)

    public fun debugPrint(reg: Int) {
        buffer.writeRaw(0xF0.toByte())
        buffer.writeByte(reg)
    }

    public fun breakpoint() = buffer.writeRaw(0xF1.toByte())

    /**
     * Writes the opcode, then the operands in argument order; callers decide whether the first
     * operand is a destination.
     */
    private fun writeDualReg(opcode: Byte, a: Int, b: Int) {
        buffer.writeRaw(opcode)
        buffer.writeByte(a)
        buffer.writeByte(b)
    }

    private fun writeTripleReg(opcode: Byte, a: Int, b: Int, c: Int) {
        buffer.writeRaw(opcode)
        buffer.writeByte(a)
        buffer.writeByte(b)
        buffer.writeByte(c)
    }

    /**
     * Single-function form: index is always 0 and every flag has a default, so a test need pass
     * only localCount. isSuspendable becomes true whenever suspendPoint was called, even if the
     * caller passes false; constantPool is always empty.
     */
    internal fun build(
        localCount: Int,
        parameterCount: Int = 0,
        name: String = "test",
        isSuspendable: Boolean = false,
        isComposable: Boolean = false,
    ): Pair<KBCFunction, StringPool> {
        val hasSuspend = continuationEntries.isNotEmpty()
        // The continuation list is copied with toList, so instructions emitted after build do not
        // change this function's table.
        val function = KBCFunction(
            index = 0,
            name = name,
            localCount = localCount,
            parameterCount = parameterCount,
            isSuspendable = isSuspendable || hasSuspend,
            isComposable = isComposable,
            code = buffer.toByteArray(),
            constantPool = emptyList(),
            continuationTable = continuationEntries.toList(),
        )

        // The pool is returned with the function so the caller can turn it into the bundle's
        // string list; it is the same object given to the constructor, shared with any other
        // builder that was given it.
        return function to stringPool
    }

    /**
     * Overload with no defaults, for callers that assign the function's index; otherwise the same,
     * including forcing isSuspendable when any suspend point was recorded.
     */
    internal fun build(
        index: Int,
        name: String,
        localCount: Int,
        parameterCount: Int,
        isSuspendable: Boolean,
        isComposable: Boolean,
    ): Pair<KBCFunction, StringPool> {
        val hasSuspend = continuationEntries.isNotEmpty()
        val function = KBCFunction(
            index = index,
            name = name,
            localCount = localCount,
            parameterCount = parameterCount,
            isSuspendable = isSuspendable || hasSuspend,
            isComposable = isComposable,
            code = buffer.toByteArray(),
            constantPool = emptyList(),
            continuationTable = continuationEntries.toList(),
        )

        return function to stringPool
    }
}

// ─── Bundle builders ──────────────────────────────────────────────────────────

/**
 * Build a minimal single-function test [LanmerelBundle].
 *
 * The function is always at index 0.
 *
 * @param localCount      Number of locals (default 16).
 * @param parameterCount  Parameters the function declares (default 0).
 * @param build           KBC builder DSL block.
 */
fun buildTestBundle(
    localCount: Int = 16,
    parameterCount: Int = 0,
    build: KBCBuilder.() -> Unit,
): LanmerelBundle {
    // The no-argument constructor gives this builder its own pool, so only strings from this block
    // end up in the bundle.
    val builder = KBCBuilder().apply(build)
    // Resolves to the defaulted overload: index 0, name "test", not composable.
    val (fn, stringPool) = builder.build(localCount, parameterCount)
    // Only the string pool and the one function carry data; classes, names, capabilities,
    // components and entry points are empty, and debugInfo is zero bytes.
    return LanmerelBundle(
        id            = "test-bundle",
        version       = 1,
        lanmerelVersion  = 1,
        stringPool    = stringPool.toList(),
        nameTable     = emptyList(),
        capabilities  = CapabilityManifest(emptyList()),
        functions     = listOf(fn),
        classes       = emptyList(),
        components    = emptyList(),
        entryPoints   = emptyMap(),
        debugInfo     = ByteArray(0),
    )
}

/**
 * Build a multi-function test bundle.
 *
 * Each [MultiFnBundleBuilder.function] call adds a function and returns its index.
 * Index 0 is always the first declared function.
 */
fun buildTestBundleMultiFn(build: MultiFnBundleBuilder.() -> Unit): LanmerelBundle {
    // Runs the block on a fresh MultiFnBundleBuilder and returns what its build produces.
    return MultiFnBundleBuilder().apply(build).build()
}

/**
 * Build a [LanmerelBundle] using the [KBCBundleNamedBuilder] DSL. Convenience entry point
 * for tests that need named functions and entry points.
 */
fun buildKBCBundle(configure: KBCBundleNamedBuilder.() -> Unit): LanmerelBundle {
    // Runs the block on a fresh KBCBundleNamedBuilder and returns what its build produces.
    return KBCBundleNamedBuilder().apply(configure).build()
}
