/*
 * Covers bundle-defined classes and exception handling in the interpreter. This includes instances
 * with fields, and virtual and static calls resolved through a class's method list. It also covers
 * type checks, casts and try regions. Each test copies its built bundle to add a KBCClass and the
 * shared name table, whose positions act as type indices.
 */
package dev.lanmerel.test

import dev.lanmerel.bytecode.KBCClass
import dev.lanmerel.runtime.vm.KBCObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame

class ObjectsAndExceptionsTest {
    /**
     * Index 0 names the bundle class and indices 1 to 3 name JVM classes. The type operands of
     * instanceof, cast and tryCatch are positions in this list.
     */
    private val types = listOf("Counter", "java.lang.String", "java.lang.IllegalStateException", "java.lang.ArithmeticException")

    @Test
    fun `objects keep fields and run their methods`() {
        val bundle = buildTestBundleMultiFn {
            function {
                newInstance(0, 0)
                loadInt(1, 5)
                // Field 0 of the new Counter becomes 5.
                setField(0, 0, 1)
                // Counter's method slot 0 is function 1. It receives the object in register 0 and
                // 5 in register 1, stores 5 + 5 = 10 back into field 0 and returns 10.
                invokeVirtual(2, 0, 0, 1)
                getField(3, 0, 0)
                // Method slot 1 is function 2, which doubles the field's 10 to 20, giving [10, 10,
                // 20].
                invokeStatic(4, 0, 1, 3)
                listNew(5)
                for (reg in 2..4) listAdd(5, reg)
                returnReg(5)
            }
            function(parameterCount = 2) { getField(2, 0, 0); addInt(2, 2, 1); setField(0, 0, 2); returnReg(2) }
            function(parameterCount = 1) { addInt(1, 0, 0); returnReg(1) }
        }.copy(classes = listOf(KBCClass("Counter", 1, listOf(1, 2))), nameTable = types)
        assertEquals(listOf(10, 10, 20), LanmerelTestRuntime().executeSync(bundle))
    }

    @Test
    fun `instanceof cast and safeCast check bundle and JVM types`() {
        val bundle = buildTestBundleMultiFn {
            function {
                newInstance(0, 0)
                loadString(1, "s")
                // Registers 2 to 5 test the object and "s" against Counter and String. Only the
                // matching pairs give true.
                instanceof_(2, 0, 0)
                instanceof_(3, 1, 0)
                instanceof_(4, 1, 1)
                instanceof_(5, 0, 1)
                cast(6, 0, 0)
                safeCast(7, 1, 1)
                // safeCast yields null where cast would throw. Function 1 casts a string to
                // Counter and must raise ClassCastException.
                safeCast(8, 0, 1)
                listNew(9)
                for (reg in 0..8) listAdd(9, reg)
                returnReg(9)
            }
            function(parameterCount = 1) { cast(1, 0, 0); returnReg(1) }
        }.copy(classes = listOf(KBCClass("Counter", 0, emptyList())), nameTable = types)
        val runtime = LanmerelTestRuntime()
        val result = runtime.executeSync(bundle) as List<*>
        assertIs<KBCObject>(result[0])
        assertEquals(listOf(true, false, true, false), result.subList(2, 6))
        assertSame(result[0], result[6])
        assertEquals("s", result[7])
        assertNull(result[8])
        assertFailsWith<ClassCastException> { runtime.executeSync(bundle, 1, listOf("s")) }
    }

    @Test
    fun `exceptions reach the handler of their type or leave the function`() {
        // Wraps body in a try region that catches typeIdx into register 0, and the normal path
        // returns null. The handler target is patched to the code after that return, where
        // resumeException loads the caught exception and returns it. A returned exception
        // therefore means it was caught.
        fun KBCBuilder.guarded(typeIdx: Int, body: KBCBuilder.() -> Unit) {
            val at = currentPc
            tryCatch(0, typeIdx)
            body()
            endTry()
            loadNull(0)
            returnReg(0)
            patchJumpTarget(at + 1, currentPc)
            resumeException(0)
            returnReg(0)
        }
        val capabilities = fakeCapabilityRegistry {
            registerLogged(1) { throw IllegalStateException("boom") }
            registerLogged(2) { IllegalArgumentException("thrown") }
        }
        val bundle = buildTestBundleMultiFn {
            // The inner region catches only ArithmeticException, so "boom" passes it and reaches
            // the outer IllegalStateException handler.
            function { guarded(2) { tryCatch(0, 3); invokeCapabilityVoid(1); endTry() } }
            // Math's method 0 is function 5, whose division by zero propagates out of the callee
            // into this caller's handler.
            function { guarded(3) { invokeStatic(1, 0, 0) } }
            // The handler type does not match IllegalStateException, so the exception leaves the
            // function and executeSync.
            function { guarded(3) { invokeCapabilityVoid(1) } }
            // The region is closed before the call, so the exception is thrown outside any
            // handler.
            function { tryCatch(0, 2); endTry(); invokeCapabilityVoid(1); returnVoid() }
            // The capability returns an exception object instead of throwing it, and throwReg
            // throws that object with its message intact.
            function { invokeCapability(0, 2); throwReg(0) }
            function { loadInt(0, 1); loadInt(1, 0); divInt(2, 0, 1); returnReg(2) }
        }.copy(classes = listOf(KBCClass("Math", 0, listOf(5))), nameTable = types)
        val runtime = LanmerelTestRuntime(capabilities)
        assertEquals("boom", assertIs<IllegalStateException>(runtime.executeSync(bundle, 0)).message)
        assertIs<ArithmeticException>(runtime.executeSync(bundle, 1))
        assertFailsWith<IllegalStateException> { runtime.executeSync(bundle, 2) }
        assertFailsWith<IllegalStateException> { runtime.executeSync(bundle, 3) }
        assertEquals("thrown", assertFailsWith<IllegalArgumentException> { runtime.executeSync(bundle, 4) }.message)
    }
}
