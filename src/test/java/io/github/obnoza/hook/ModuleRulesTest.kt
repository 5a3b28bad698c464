/*
 * Exercises the hook-side helpers against small classes written here: session argument marking and
 * visibility, release lookup, a nesting scope, timeout copying, and the logging interceptor. The
 * helpers reach these classes by field and method name and by argument position. Route, Timeouts,
 * Builder and Chain match what the helpers look for, while IntTimeouts and ChainedBuilder differ
 * in shape and make construction fail.
 */
package io.github.obnoza.hook

import io.github.obnoza.CallLogReporter
import io.github.obnoza.Host
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the assistant-side jobs 17 and 18 rest on, run without the assistant's classes. */
@RunWith(RobolectricTestRunner::class)
class ModuleRulesTest {
    /**
     * Eight constructor values. The helper returns them as a list in this order, with the Map at
     * position 4.
     */
    class Route(val a: Any?, val b: Any?, val c: Any?, val d: Any?, val e: Map<*, *>, val f: Any?, val g: Any?, val h: Any?)

    @Test
    fun customSessionsAreMarkedOwnedAndRestored() {
        /**
         * A map whose channel is the legacy value is not owned; the copy that custom places at
         * position 4 is marked owned.
         */
        val local = mapOf("channel" to ModeIsolation.LEGACY_CHANNEL)
        val args = SessionRouteArguments.custom(Route("a", "b", "c", "d", local, "f", "g", "h"))
        assertEquals(listOf("a", "b", "c", "d", "f", "g", "h"), args.filterIndexed { i, _ -> i != 4 })
        val marked = args[4] as Map<*, *>
        assertFalse(ModeIsolation.ownsSession(local))
        assertTrue(ModeIsolation.ownsSession(marked))
        assertFalse(ModeIsolation.ownsSession(null))
        /**
         * Provider mode sees only owned sessions, local mode only unowned or null ones, and cloud
         * mode sees all of them.
         */
        assertEquals(listOf(true, false, false, true, true, true),
            listOf(ModeIsolation.visible(NativeModeApi.PROVIDER, marked), ModeIsolation.visible(NativeModeApi.PROVIDER, local),
                ModeIsolation.visible("local", marked), ModeIsolation.visible("local", null),
                ModeIsolation.visible("cloud", marked), ModeIsolation.visible("cloud", local)))

        /**
         * Restoring an owned map gives a new map whose channel depends on MAIN or FLOATING, and
         * the marked map is left as it was. For CAR, and for unowned maps, the same instance comes
         * back.
         */
        assertEquals("phone_chat", SessionRouteArguments.restoreMetadata("MAIN", marked)["channel"])
        assertEquals("floating", SessionRouteArguments.restoreMetadata("FLOATING", marked)["channel"])
        assertEquals(ModeIsolation.LEGACY_CHANNEL, marked["channel"])
        assertSame(marked, SessionRouteArguments.restoreMetadata("CAR", marked))
        assertSame(local, SessionRouteArguments.restoreMetadata("MAIN", local))
    }

    @Test
    fun releasesMatchByCodeAndName() {
        // Both the version code and the version name must match a listed release; a mismatched
        // name or a null name gives null.
        assertEquals(AicyRelease.V13_2_0, AicyRelease.forVersion(13002000L, "13.2.0"))
        assertEquals(AicyRelease.V13_2_1, AicyRelease.forVersion(13002001L, "13.2.1"))
        assertNull(AicyRelease.forVersion(13002001L, "13.2.0"))
        assertNull(AicyRelease.forVersion(13002000L, null))
        assertEquals("io.ktor.client.d", AicyRelease.V13_2_0.ktorConfig)
    }

    @Test
    fun delegateScopesNestAndRestore() {
        // Outside during, profile returns its first argument; inside, it returns the block's
        // result.
        val scope = DelegateScope()
        assertEquals("host", scope.profile("host") { "own" })
        val seen = scope.during {
            // Nested during calls keep the scope active, and leaving the inner one does not end
            // the outer one.
            val inner = scope.during { scope.isActive }
            listOf(inner, scope.isActive, scope.profile("host") { "own" })
        }
        assertEquals(listOf(true, true, "own"), seen)
        assertFalse(scope.isActive)
        // An exception thrown inside during propagates and still clears the active state.
        assertThrows(IOException::class.java) { scope.during<Unit> { throw IOException() } }
        assertFalse(scope.isActive)
    }

    /**
     * Three Long fields read by name. IntTimeouts has an Int first field, which makes construction
     * fail with NoSuchFieldException.
     */
    class Timeouts(@JvmField var a: Long, @JvmField var b: Long, @JvmField var c: Long)
    /**
     * Records every value set through b, d and e, which return Unit. ChainedBuilder's versions
     * return the builder instead, and construction then fails with NoSuchMethodException.
     */
    class Builder {
        val set = mutableListOf<Pair<Long, TimeUnit>>()
        fun b(value: Long, unit: TimeUnit) { set += value to unit }
        fun d(value: Long, unit: TimeUnit) { set += value to unit }
        /**
         * Throws for 7, so the test can see that a setter's exception passes through apply
         * unchanged.
         */
        fun e(value: Long, unit: TimeUnit) { if (value == 7L) throw IOException("refused"); set += value to unit }
    }
    class IntTimeouts(@JvmField val a: Int, @JvmField val b: Long, @JvmField val c: Long)
    class ChainedBuilder {
        fun b(value: Long, unit: TimeUnit) = this
        fun d(value: Long, unit: TimeUnit) = this
        fun e(value: Long, unit: TimeUnit) = this
    }

    @Test
    fun streamTimeoutsConvertAndRefuse() {
        val timeouts = NativeStreamTimeouts(Timeouts::class.java, Builder::class.java)
        val builder = Builder()
        // Values are recorded three per call, in field order, all in milliseconds. Long.MAX_VALUE
        // in the first field becomes 0, and 30_000 in the second becomes 120_000, while 300_000,
        // 0, 1 and 2 pass unchanged.
        timeouts.apply(Timeouts(Long.MAX_VALUE, 30_000, 5_000), builder)
        timeouts.apply(Timeouts(1, 300_000, 0), builder)
        timeouts.apply(Timeouts(1, 0, 2), builder)
        assertEquals(listOf(0L, 120_000L, 5_000L, 1L, 300_000L, 0L, 1L, 0L, 2L), builder.set.map { it.first })
        assertTrue(builder.set.all { it.second == TimeUnit.MILLISECONDS })
        // A negative value, and a second-field value one above Int.MAX_VALUE, are refused.
        assertThrows(IllegalArgumentException::class.java) { timeouts.apply(Timeouts(-1, 0, 0), Builder()) }
        assertThrows(IllegalArgumentException::class.java) { timeouts.apply(Timeouts(0, Int.MAX_VALUE + 1L, 0), Builder()) }
        assertEquals("refused", assertThrows(IOException::class.java) { timeouts.apply(Timeouts(0, 0, 7), Builder()) }.message)
        assertThrows(NoSuchFieldException::class.java) { NativeStreamTimeouts(IntTimeouts::class.java, Builder::class.java) }
        assertThrows(NoSuchMethodException::class.java) { NativeStreamTimeouts(Timeouts::class.java, ChainedBuilder::class.java) }
    }

    class Request
    class Response(val code: Int)
    class TwoInts(val code: Int, val other: Int)
    /**
     * proceed returns whatever the lambda gives, or throws what it throws.
     */
    class Chain(private val answer: () -> Any) {
        fun request() = Request()
        fun proceed(request: Request): Any = answer()
    }

    @Test
    fun theInterceptorHandlerReportsEachExchange() {
        // The handler is invoked like a reflection proxy handler, with the chain as its only
        // argument.
        val handler = NativeHttpClients.logging(CallLogReporter(Host.app, "https://api.example/v1", "gpt-4o", "sk"))
        val ok = Response(201)
        assertSame(ok, handler.invoke(null, null, arrayOf(Chain { ok })))
        // A response with two Int fields has no single status to read, so it is logged with status
        // 0 and status_unavailable.
        handler.invoke(null, null, arrayOf(Chain { TwoInts(200, 1) }))
        assertThrows(IOException::class.java) { handler.invoke(null, null, arrayOf(Chain { throw IOException("reset") })) }
        // Each exchange logs a started row and a final row, so the wait is for three rows other
        // than started.
        val rows = Host.rows { rows -> rows.count { it.state != "started" } == 3 }
        assertEquals(setOf(listOf("response", 201, ""), listOf("response", 0, "status_unavailable"), listOf("failed", 0, "io")),
            rows.map { listOf(it.state, it.httpStatus, it.error) }.toSet())
        // Every row shares the same source and stage values, and the host taken from the base URL.
        assertTrue(rows.all { it.source == "aicy" && it.stage == "http" && it.host == "api.example" })
    }
}
