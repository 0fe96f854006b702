/*
 * Runs Sync.run end to end against the fake Health Connect and Site, and checks the status line
 * built from Site's answer. It also checks how describe, emptyHint and nightHint choose their
 * text, and the diagnostics posted to Site under the stages "permission", "empty", "probe" and
 * "read". Each test starts paired with the code abc123 and a fresh Site. Sync.lastDiag holds the
 * job of the latest diagnostic post, so tests join it to wait for the post or null it to see
 * whether a run posts anything.
 */
package lol.vibeoverflow.jitters

import androidx.health.connect.client.testing.stubs.MutableStub
import kotlinx.coroutines.runBlocking
import androidx.health.connect.client.response.ReadRecordsResponse
import lol.vibeoverflow.jitters.stubs.HealthConnectShadow
import lol.vibeoverflow.jitters.stubs.Host
import lol.vibeoverflow.jitters.stubs.Site
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun pairedPhone() {
        Host.newPhone()
        Site.start()
        Sync.remember(ctx, "abc123")
    }

    /**
     * Runs one sync to completion and returns Site's answer as JSON.
     */
    private fun run(): JSONObject = runBlocking { Sync.run(ctx) }
    private fun line() = Sync.status(ctx).getString("line")
    /**
     * Picks out the diagnostics Site received under one stage.
     */
    private fun diags(stage: String) = Site.diags.filter { it.getString("stage") == stage }

    @Test
    fun syncReachesTheSiteAndTheLineComesFromItsAnswer() {
        Records.grantAll()
        Records.samsungNight()
        val out = run()
        // night, cups and couch come from Site's answer to the sent body, not from the phone.
        assertEquals(300, out.getJSONObject("night").getInt("asleep_min"))
        assertEquals(2, out.getInt("cups"))
        assertTrue(out.getBoolean("couch"))
        // The status puts "Synced 0 min ago." before describe's text, because synced_at was just
        // written.
        assertEquals("Synced 0 min ago. Synced. Last night 5 h 00: 2 coffees, and he sits on the couch like you did.", line())
        val sent = Site.bodies.getValue("abc123").single()
        assertFalse(sent.has("probe"))
        // Today's steps are sent under today's ISO date.
        assertEquals(6500, sent.getJSONObject("steps").getInt(Records.today.toString()))

        // Another key for the same pet is refused, and the refusal is the status line.
        Sync.rememberKey(ctx, "x".repeat(16))
        assertEquals("this pet belongs to another phone", run().getString("error"))
        // When Sync.line is not set, status shows the stored error with the prefix "Last try: ".
        assertEquals("Last try: this pet belongs to another phone", line())
    }

    @Test
    fun describeTellsTheNightCoffeesAndCouch() {
        fun night(min: Int) = JSONObject().put("asleep_min", min)
        // 425 minutes is 7 h 05: whole hours, then the minutes padded to two digits.
        assertEquals("Synced. Last night 7 h 05. He is fine, and so are you.", Sync.describe(JSONObject().put("night", night(425))))
        // Cups without the couch gives the "on coffee" form.
        assertEquals("Synced. Last night 5 h 30: he is on coffee 2.", Sync.describe(JSONObject().put("night", night(330)).put("cups", 2)))
        assertEquals("Synced. Last night 5 h 30: 2 coffees, and he sits on the couch like you did.",
            Sync.describe(JSONObject().put("night", night(330)).put("cups", 2).put("couch", true)))
        // The couch without cups counts as rested and blames the missing walk.
        assertEquals("Synced. Last night 8 h 00, rested; but no walk yesterday, so he is on the couch.",
            Sync.describe(JSONObject().put("night", night(480)).put("couch", true)))
        // A hint replaces the whole description.
        assertEquals("No night.", Sync.describe(JSONObject().put("hint", "No night.")))
        assertEquals("Synced, but no night yet. Wear the watch tonight.", Sync.describe(JSONObject()))
    }

    @Test
    fun hintsNameTheLikelyGap() {
        val empty = JSONObject().put("sleep", JSONArray()).put("steps", JSONObject()).put("exercise", JSONArray())
        // The default variant names the Cause.SHEALTH app's settings; the samsung = false variant
        // tells any watch's app to share sleep.
        assertTrue(Sync.emptyHint(empty)!!.contains("In Samsung Health"))
        assertTrue(Sync.emptyHint(empty, samsung = false)!!.contains("let your watch's app share sleep"))
        val steps = JSONObject(empty.toString()).put("steps", JSONObject().put("2026-01-01", 10))
        // Any steps at all mean the data is not empty, so emptyHint gives null and nightHint takes
        // over.
        assertNull(Sync.emptyHint(steps))
        assertTrue(Sync.nightHint(steps)!!.startsWith("Your steps came through, but no sleep."))
        val phoneSteps = JSONObject(steps.toString())
            .put("origins", JSONObject().put("steps", JSONArray().put("com.google.android.apps.fitness")))
        // Steps that came only from another package change the night hint.
        assertTrue(Sync.nightHint(phoneSteps)!!.startsWith("Samsung Health shares nothing yet"))
        // nightHint gives a text only when there are steps without sleep; a sleep entry, or no
        // steps, gives null.
        assertNull(Sync.nightHint(JSONObject(steps.toString()).put("sleep", JSONArray().put(JSONObject()))))
        assertNull(Sync.nightHint(empty))
    }

    @Test
    fun postsLinePrecedence() {
        // Nothing granted: the probe's cause line wins, and is not reported as an empty read.
        val out = run()
        assertEquals("Health Connect does not let him read your sleep yet. Tap below and allow it.", out.getString("hint"))
        // Joins any pending diagnostic first, so an "empty" report cannot arrive after the check.
        Sync.lastDiag?.join()
        assertTrue(diags("empty").isEmpty())
        assertEquals("permission", Sync.cause(ctx)?.key)

        // Everything granted and nothing there, on a phone without Samsung Health: the empty hint for
        // any watch, reported by its first sentence.
        Records.grantAll()
        // Cause.SHEALTH is not installed here, so the hint is the variant for any watch.
        val hint = run().getString("hint")
        assertTrue(hint.startsWith("Health Connect has nothing from your watch yet: let your watch's app"))
        assertNull(Sync.cause(ctx))
        Host.await { diags("empty").isNotEmpty() }
        // The report carries only the hint up to its first period.
        assertEquals(hint.substringBefore('.'), diags("empty").single().getString("error"))

        // An error answer takes the hint as its error.
        Sync.rememberKey(ctx, "y".repeat(16))
        // After the reset, the key y registers the pet again, so the key z in the next run is
        // refused.
        Site.reset()
        run()
        Sync.rememberKey(ctx, "z".repeat(16))
        // When Site refuses, the error field carries the hint instead of the refusal.
        assertEquals(hint, run().getString("error"))
    }

    @Test
    fun probeIsReportedFirstWhenChangedAndAfterSixHours() {
        Records.grantAll()
        Records.fromSamsung(Records.steps(Records.today, 100))
        // Cleared, so a non-null value after the run shows that the run posted a report.
        Sync.lastDiag = null
        run()
        Sync.lastDiag!!.join()
        // With steps and no sleep, the probe is reported as "no-night".
        assertEquals("no-night", diags("probe").single().getString("error"))
        Sync.lastDiag = null
        run()
        // An unchanged probe within six hours posts nothing.
        assertNull(Sync.lastDiag)

        // A new night changes the probe, so it is posted again as "night".
        Records.fromSamsung(Records.night(400))
        run()
        Sync.lastDiag!!.join()
        assertEquals("night", diags("probe").last().getString("error"))
        Sync.lastDiag = null
        // Sets probe_at to 6 h (21,600,000 ms) plus 1 ms ago, which forces a third report even
        // though the probe is unchanged.
        ctx.getSharedPreferences("jitters", 0).edit().putLong("probe_at", System.currentTimeMillis() - 6 * 3_600_000L - 1).commit()
        run()
        Sync.lastDiag!!.join()
        assertEquals(3, diags("probe").size)
    }

    @Test
    fun failedReadsAreReportedAndRefusedReadsThrow() {
        Records.grantAll()
        // Each readRecords call throws the next message in turn, and once the messages run out it
        // answers with an empty response.
        fun failing(vararg messages: String) {
            // call lives in the closure, so the count starts again each time failing is called.
            var call = 0
            HealthConnectShadow.client.overrides.readRecords = MutableStub {
                messages.getOrNull(call++)?.let { throw IllegalStateException(it) }
                ReadRecordsResponse(emptyList(), null)
            }
        }
        // Sleep is read first: only it fails, the rest is sent, and the failure is reported.
        failing("sleep is down")
        run()
        Host.await { diags("read").isNotEmpty() }
        // A failure is reported as JSON that maps the read type to the exception's simple name and
        // message.
        assertEquals("{\"sleep\":\"IllegalStateException: sleep is down\"}", diags("read").single().getString("error"))
        // The rest is still sent, and the body is marked with "failed".
        assertTrue(Site.bodies.getValue("abc123").single().has("failed"))

        failing("a", "b", "c", "d")
        // Four failures cover every read type, and that raises an IllegalStateException instead of
        // sending.
        try { run(); fail() } catch (e: IllegalStateException) { assertTrue(e.message!!.startsWith("Health Connect refused every read")) }
        val fg = "must be in foreground"
        failing(fg, fg, fg, fg)
        // When every read fails with the foreground message, a SecurityException is raised
        // instead.
        try { run(); fail() } catch (e: SecurityException) { assertTrue(e.message!!.startsWith("Health Connect reads only in the foreground")) }
    }
}
