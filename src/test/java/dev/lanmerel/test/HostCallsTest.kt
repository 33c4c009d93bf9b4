/*
 * Checks three host-call paths of LanmerelTestRuntime: numbered capabilities, composable adapters
 * and JVM constructors. Each path is backed by a fake registry that records every call. Each test
 * runs a one-function bundle, then inspects the recorded ids, arguments and results along with the
 * registries' assertion and reset helpers. Ids that have no handler must fail with an
 * IllegalStateException whose message names the id in hex.
 */
package dev.lanmerel.test

import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.runtime.compose.KBCParamSet
import kotlinx.coroutines.delay
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class HostCallsTest {
    @Test
    fun `capability handlers get the registers' values and are logged`() {
        val capabilities = fakeCapabilityRegistry {
            registerLogged(1) { args -> (args[0] as Int) + (args[1] as Int) }
            registerSuspendLogged(2) { args -> delay(1); "${args.single()}!" }
            registerLogged(3) { "unused" }
        }
        val bundle = buildTestBundle {
            loadInt(0, 2)
            loadInt(1, 3)
            // Register 2 gets 2 + 3 = 5. The void call then computes 5 + 5 = 10 and drops it, and
            // the suspend call turns 5 into "5!".
            invokeCapability(2, 1, 0, 1)
            invokeCapabilityVoid(1, 2, 2)
            invokeCapabilitySuspend(3, 2, 2)
            returnReg(3)
        }
        assertEquals("5!", LanmerelTestRuntime(capabilities).executeSync(bundle))
        // Each logged call keeps its id, its argument values and its result, in call order.
        assertEquals(listOf(CapabilityCall(1, listOf(2, 3), 5), CapabilityCall(1, listOf(5, 5), 10)), capabilities.callsFor(1))
        assertEquals(3, capabilities.calls.size)
        capabilities.assertCalled(1, times = 2)
        capabilities.assertCalled(2)
        capabilities.assertNotCalled(3)
        assertFailsWith<AssertionError> { capabilities.assertNotCalled(2) }
        // clearCalls empties the log, so capability 1 afterwards counts zero calls.
        capabilities.clearCalls()
        capabilities.assertCalled(1, times = 0)

        val missing = assertFailsWith<IllegalStateException> {
            // No handler is registered for 0x7f, so the run must fail with that id written in hex
            // in the message.
            LanmerelTestRuntime(capabilities).executeSync(buildTestBundle { invokeCapabilityVoid(0x7f) })
        }
        assertTrue("0x7f" in missing.message!!)
    }

    @Test
    fun `composableCall reaches the adapter registry with sparse parameters`() {
        val adapters = fakeAdapterRegistry()
        // The onCall handler sees every call to adapter 5, including calls made after reset.
        val seen = mutableListOf<KBCParamSet>()
        adapters.onCall(5) { seen += it }
        // Negative zero, NaN and a non-ASCII string must come back unchanged among the captured
        // parameters.
        val values = listOf(
            KBCValue.NullValue, KBCValue.BoolValue(true), KBCValue.LongValue(-2), KBCValue.FloatValue(-0f),
            KBCValue.DoubleValue(Double.NaN), KBCValue.StringValue("héllo"),
        )
        val bundle = buildTestBundle {
            // Only slots 0 and 3 are set, which leaves slots 1 and 2 empty.
            composableCall(5) { param(0, KBCValue.IntValue(1)); param(3, KBCValue.StringValue("x")) }
            composableCall(6) { values.forEachIndexed { i, v -> param(i, v) } }
            composableCall(5)
            returnVoid()
        }
        LanmerelTestRuntime(adapterRegistry = adapters).executeSync(bundle)
        val expected = mapOf(0 to KBCValue.IntValue(1), 3 to KBCValue.StringValue("x"))
        // The last call to adapter 5 sets no parameters, so it records an empty map.
        assertEquals(listOf(expected, emptyMap()), adapters.callsFor(5).map { it.capturedParams })
        assertEquals(values, adapters.callsFor(6).single().capturedParams.values.toList())
        assertEquals(listOf<Short>(5, 6, 5), adapters.getCalls().map { it.adapterId })
        // encodedParams spreads the sparse set into a list by slot, with null in the empty slots 1
        // and 2.
        assertEquals(listOf(KBCValue.IntValue(1), null, null, KBCValue.StringValue("x")), seen[0].encodedParams)
        adapters.assertCalled(5, times = 2)
        assertFailsWith<AssertionError> { adapters.assertCalled(6, times = 2) }
        // reset clears the recorded calls but keeps the onCall handler: the second run brings seen
        // from 2 to 4.
        adapters.reset()
        assertEquals(0, adapters.callCount(5))
        LanmerelTestRuntime(adapterRegistry = adapters).executeSync(bundle)
        assertEquals(4, seen.size)
    }

    @Test
    fun `constructJvm stores what the constructor registry builds`() {
        val made = Any()
        val constructors = fakeConstructorRegistry {
            onConstruct(2) { made }
            onConstruct(3) { null }
        }
        val bundle = buildTestBundle {
            // Constructor 1 has no onConstruct handler, so the fake returns a
            // FakeConstructedObject that carries the parameters it received.
            constructJvm(0, 1) { param(1, KBCValue.StringValue("label")) }
            constructJvm(1, 2)
            // Register 2 holds true beforehand, which shows that the null from constructor 3
            // overwrites it.
            loadBoolTrue(2)
            constructJvm(2, 3)
            listNew(3)
            listAdd(3, 0); listAdd(3, 1); listAdd(3, 2)
            returnReg(3)
        }
        val result = LanmerelTestRuntime(constructorRegistry = constructors).executeSync(bundle) as List<*>
        val fake = assertIs<FakeConstructorRegistry.FakeConstructedObject>(result[0])
        assertEquals(mapOf(1 to KBCValue.StringValue("label")), fake.capturedParams)
        assertSame(made, result[1])
        assertNull(result[2])
        assertEquals(KBCValue.StringValue("label"), constructors.callsFor(1).single().paramAt(1))
        // Calls are recorded in the order the instructions ran, whichever handler answered.
        assertEquals(listOf<Short>(1, 2, 3), constructors.calls.map { it.adapterId })
        constructors.reset()
        assertTrue(constructors.calls.isEmpty())

        val unknown = assertFailsWith<IllegalStateException> {
            // A runtime built without arguments cannot construct 0x12 and must report that id in
            // hex.
            LanmerelTestRuntime().executeSync(buildTestBundle { constructJvm(0, 0x12) })
        }
        assertTrue("0x12" in unknown.message!!)
    }
}
