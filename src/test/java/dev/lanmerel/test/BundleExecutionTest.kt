/*
 * Runs small hand-assembled bundles through LanmerelTestRuntime and checks their results. The
 * tests cover loops, multi-function and named bundles, strings, lists and maps, typed arithmetic
 * and comparisons. Some tests emit a jump with a placeholder target, then patch the target once
 * the pc it should point to is known.
 */
package dev.lanmerel.test

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BundleExecutionTest {
    private val runtime = LanmerelTestRuntime()

    @Test
    fun `a loop sums the range given in registers 0 and 1`() {
        // Registers 0 and 1 hold the inclusive bounds. Register 2 accumulates the sum, and
        // register 3 holds the step of 1.
        val bundle = buildTestBundle(parameterCount = 2) {
            loadInt(2, 0)
            loadInt(3, 1)
            val loop = currentPc
            cmpLte(4, 0, 1)
            val exit = currentPc
            // Target 0 is a placeholder, patched below once the exit pc is known.
            jumpIfFalse(4, 0)
            addInt(2, 2, 0)
            addInt(0, 0, 3)
            jump(loop)
            // exit + 2 skips the opcode and condition-register bytes to reach the 4-byte target,
            // and points it at returnReg.
            patchJumpTarget(exit + 2, currentPc)
            returnReg(2)
        }
        // With (1, 10) the body runs ten times, summing 1..10 to 55. With (5, 4) the first check
        // is false, so the sum stays 0.
        assertEquals(55, runtime.executeSync(bundle, listOf(1, 10)))
        assertEquals(0, runtime.executeSync(bundle, listOf(5, 4)))
    }

    @Test
    fun `each function of a multi-function bundle loads its own strings`() {
        val bundle = buildTestBundleMultiFn {
            function { loadString(0, "a"); returnReg(0) }
            function { loadString(0, "b"); returnReg(0) }
        }
        assertEquals("a", runtime.executeSync(bundle, 0))
        // Each function returns its own string, so every function's loadString index resolves to
        // the right pool entry.
        assertEquals("b", runtime.executeSync(bundle, 1))
    }

    @Test
    fun `named functions run by name and names are checked`() {
        val bundle = buildKBCBundle {
            function("one") { loadString(0, "first"); returnReg(0) }
            function("two") { loadString(0, "second"); returnReg(0) }
        }
        assertEquals("second", runtime.execute(bundle, "two"))
        val unknown = assertFailsWith<IllegalArgumentException> { runtime.execute(bundle, "three") }
        // The failure message lists the known names.
        assertTrue("[one, two]" in unknown.message!!)
        // Two functions with the same name are rejected while the bundle is built.
        assertFailsWith<IllegalArgumentException> {
            buildKBCBundle {
                function("one") { returnVoid() }
                function("one") { returnVoid() }
            }
        }
    }

    @Test
    fun `strings lists and maps`() {
        val bundle = buildTestBundle {
            loadString(0, "Hello, ")
            loadString(1, "world")
            stringConcat(2, 0, 1)           // "Hello, world"
            stringLength(3, 2)              // 12
            loadInt(4, 7)
            stringSubstr(5, 2, 4, 3)        // "world"
            listNew(6)
            listAdd(6, 5)
            intToString(7, 3)
            listAdd(6, 7)
            listNew(8)
            val loop = currentPc
            // The end target is a placeholder at loop + 3, past the opcode, list register and
            // element register. The body adds each element twice, giving [world, world, 12, 12].
            listForEach(6, 9, 0)
            listAdd(8, 9)
            listAdd(8, 9)
            patchJumpTarget(loop + 3, currentPc)
            listSize(10, 8)                 // 4
            loadInt(11, 1)
            listGet(12, 8, 11)              // "world"
            mapNew(13)
            mapPut(13, 12, 10)
            // Register 5 is a different String object from the key, but the map lookup uses
            // equality and finds it.
            mapGet(14, 13, 5)               // 4
            mapGet(15, 13, 0)               // null
            // Joins "world", 12, 4 and null into "world124null".
            stringConcat(0, 12, 3, 14, 15)
            returnReg(0)
        }
        assertEquals("world124null", runtime.executeSync(bundle))
    }

    @Test
    fun `arithmetic is typed and follows the JVM`() {
        fun run(build: KBCBuilder.() -> Unit) = runtime.executeSync(buildTestBundle(build = build))
        // Long division truncates toward zero, so 7 / -2 is -3. The remainder takes the dividend's
        // sign, so 7 % -2 is 1.
        assertEquals(-3L, run { loadLong(0, 7); loadLong(1, -2); divLong(2, 0, 1); returnReg(2) })
        assertEquals(1L, run { loadLong(0, 7); loadLong(1, -2); modLong(2, 0, 1); returnReg(2) })
        assertEquals(0.75, run { loadDouble(0, 3.0); loadDouble(1, 4.0); divDouble(2, 0, 1); returnReg(2) })
        assertEquals(-1.5f, run { loadFloat(0, 1.5f); loadFloat(1, 3f); subFloat(2, 0, 1); returnReg(2) })
        assertFailsWith<ArithmeticException> { run { loadInt(0, 1); loadInt(1, 0); divInt(2, 0, 1); returnReg(2) } }
        // Typed opcodes cast each operand, so a Long given to addInt throws ClassCastException.
        assertFailsWith<ClassCastException> { run { loadInt(0, 1); loadLong(1, 2); addInt(2, 0, 1); returnReg(2) } }
    }

    @Test
    fun `comparisons and conditional jumps`() {
        val bundle = buildTestBundle(parameterCount = 2) {
            cmpEq(2, 0, 1)
            cmpRefEq(3, 0, 1)
            cmpLt(4, 0, 1)
            cmpGte(5, 0, 1)
            isNull(6, 0)
            not(7, 4)
            listNew(8)
            for (reg in 2..7) listAdd(8, reg)
            val skip = currentPc
            jumpIfNotNull(0, 0)
            loadString(9, "null")
            listAdd(8, 9)
            patchJumpTarget(skip + 2, currentPc)
            returnReg(8)
        }
        // Two distinct String objects with equal content, so equality and identity give different
        // answers.
        val a = String(charArrayOf('x'))
        val b = String(charArrayOf('x'))
        // For equal but distinct strings: eq true, refEq false, lt false, gte true, isNull false,
        // and not(lt) true. Register 0 is not null, so the jump skips the "null" entry.
        assertEquals(listOf(true, false, false, true, false, true), runtime.executeSync(bundle, listOf(a, b)))
        assertEquals(listOf(false, false, true, false, false, false), runtime.executeSync(bundle, listOf("a", "b")))
        // A function that returns void yields Unit.
        assertEquals(Unit, runtime.executeSync(buildTestBundle { returnVoid() }))
    }
}
