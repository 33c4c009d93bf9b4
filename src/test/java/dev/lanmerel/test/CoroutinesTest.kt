/*
 * Runs small hand-built bundles through LanmerelTestRuntime to check how the interpreter handles
 * suspension, coroutine builders, flows and headless compose instructions. Each test registers
 * logging capabilities by number, then builds functions whose register operands feed those
 * capabilities. It then checks both the value the entry function returns and the calls the
 * registry logged. When no function index is passed, executeSync starts from the first declared
 * function block, so each test puts its driver first.
 */
package dev.lanmerel.test

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class CoroutinesTest {
    @Test
    fun `a suspend function resumes with the values of its suspending calls`() {
        // Capability 1 suspends briefly before doubling its first argument, so the call goes
        // through a real suspension.
        val capabilities = fakeCapabilityRegistry {
            registerSuspendLogged(1) { args -> delay(10); (args[0] as Int) * 2 }
        }
        val bundle = buildKBCBundle {
            function("main", parameterCount = 1) {
                // Register 0 holds the argument 7. Each resumeValue reads what the preceding
                // suspension resumed with: Unit after the bare suspend point, and 14 after
                // capability 1 doubles 7.
                suspendPoint(0)
                resumeValue(1)
                invokeCapabilitySuspend(2, 1, 0)
                resumeValue(3)
                // 14 + 7 gives 21, so the returned list is [Unit, 21].
                addInt(3, 3, 0)
                listNew(4)
                listAdd(4, 1)
                listAdd(4, 3)
                returnReg(4)
            }
        }
        val runtime = LanmerelTestRuntime(capabilities)
        val expected = listOf(Unit, 21)
        // The named entry, the default entry and the blocking execute must all produce the same
        // list.
        assertEquals(expected, runBlocking { runtime.executeSuspend(bundle, "main", listOf(7)) })
        assertEquals(expected, runBlocking { runtime.executeSuspend(bundle, listOf(7)) })
        assertEquals(expected, runtime.execute(bundle, "main", listOf(7)))
    }

    @Test
    fun `async launch and withContext run functions of the bundle`() {
        val capabilities = fakeCapabilityRegistry {
            // Capability 1 returns a scope over the caller's own coroutine context, used as the
            // scope register of async and launch. Capability 4 reports the CoroutineName of
            // whatever context it runs in.
            registerSuspendLogged(1) { CoroutineScope(currentCoroutineContext()) }
            registerLogged(2) { args -> args.single() }
            registerLogged(3) { CoroutineName("worker") }
            registerSuspendLogged(4) { currentCoroutineContext()[CoroutineName]?.name }
        }
        val bundle = buildTestBundleMultiFn {
            function {
                invokeCapabilitySuspend(0, 1)
                loadInt(1, 20)
                // Function 1 doubles the 20 in register 1, so await leaves 40 in register 3.
                async(2, 1, intArrayOf(1), 0)
                await(3, 2)
                // Function 2 receives 20, suspends, then logs it through capability 2. The last
                // assertion shows this had happened by the time executeSync returned.
                launch(2, intArrayOf(1), 0)
                // Function 3 runs under the "worker" name from capability 3, so capability 4 sees
                // it. That string ends in register 4 while register 3 keeps 40, which gives
                // "40worker".
                withContext(3, 3, 4)
                stringConcat(5, 3, 4)
                returnReg(5)
            }
            function(parameterCount = 1) { addInt(1, 0, 0); returnReg(1) }
            function(parameterCount = 1) { suspendPoint(0); invokeCapabilityVoid(2, 0); returnVoid() }
            function { invokeCapabilitySuspend(0, 4); returnReg(0) }
        }
        assertEquals("40worker", LanmerelTestRuntime(capabilities).executeSync(bundle))
        assertEquals(listOf(20), capabilities.callsFor(2).single().args)
    }

    @Test
    fun `flows are collected, emitted into and followed as state`() {
        val shared = MutableSharedFlow<Any?>(replay = 1)
        val state = MutableStateFlow<Any?>(0)
        val capabilities = fakeCapabilityRegistry {
            // A cold flow of 1, 2, 3. Capability 2 echoes and logs each value that function 1
            // passes it.
            registerFlowLogged(1) { flowOf(1, 2, 3) }
            registerLogged(2) { args -> args.single() }
            registerLogged(3) { shared }
            registerLogged(4) { state }
        }
        val bundle = buildTestBundleMultiFn {
            function {
                invokeCapability(0, 1)
                // Collecting register 0 calls function 1 once per element, in order, as capability
                // 2's log confirms.
                flowCollect(0, 1, 1)
                invokeCapability(2, 3)
                loadString(3, "x")
                // Emitting "x" into the replaying shared flow leaves it as the only replay entry.
                // The same instruction on the MutableStateFlow sets its value.
                flowEmit(2, 3)
                invokeCapability(4, 4)
                flowEmit(4, 3)
                loadInt(5, 0)
                // The 0 in register 5 is the initial value. By the time executeSync returns, the
                // state has followed the flow to its last element, 3.
                collectAsState(6, 0, 5)
                returnReg(6)
            }
            function(parameterCount = 1) { invokeCapabilityVoid(2, 0); returnVoid() }
        }
        val result = LanmerelTestRuntime(capabilities).executeSync(bundle) as StateFlow<*>
        assertEquals(listOf(1, 2, 3), capabilities.callsFor(2).map { it.args.single() })
        assertEquals(listOf<Any?>("x"), shared.replayCache)
        assertEquals("x", state.value)
        assertEquals(3, result.value)
    }

    @Test
    fun `compose instructions run headless`() {
        val capabilities = fakeCapabilityRegistry {
            registerLogged(1) { args -> args.single() }
            registerLogged(2) { "dark" }
        }
        // function returns the new function's index. main keeps it so executeSync can start there
        // instead of at the first declared function.
        var main = 0
        val bundle = buildTestBundleMultiFn {
            // Each helper logs its own name through capability 1 and returns "v-" plus that name,
            // so results and log entries show which lambda ran.
            fun logged(name: String) = function {
                loadString(0, name)
                invokeCapabilityVoid(1, 0)
                loadString(1, "v-$name")
                returnReg(1)
            }
            val names = listOf("call", "key", "remember", "derived", "side", "launched", "disposable")
            val fns = names.associateWith { logged(it) }
            // Register 0 holds "init". It serves as the key, as remember's input and as the
            // initial state value.
            main = function {
                loadString(0, "init")
                composeCall(fns.getValue("call"), 0)
                composeKey(0, fns.getValue("key"))
                composeRemember(1, fns.getValue("remember"), 0)
                composeDerived(2, fns.getValue("derived"))
                composeState(3, 0)
                composeSideEffect(fns.getValue("side"), 0)
                composeLaunchedEffect(fns.getValue("launched"))
                composeDisposableEffect(fns.getValue("disposable"))
                composeAmbientRead(4, 2)
                listNew(5)
                for (reg in 1..4) listAdd(5, reg)
                returnReg(5)
            }
        }
        val result = LanmerelTestRuntime(capabilities).executeSync(bundle, main) as List<*>
        assertEquals("v-remember", result[0])
        assertEquals("v-derived", (result[1] as StateFlow<*>).value)
        assertEquals("init", (result[2] as MutableStateFlow<*>).value)
        assertEquals("dark", result[3])
        // The expected log puts the disposable effect before the launched effect, although main
        // issues them the other way round. This ordering is part of the checked behavior.
        assertEquals(
            listOf("call", "key", "remember", "derived", "side", "disposable", "launched"),
            capabilities.callsFor(1).map { it.args.single() },
        )
    }
}
