/*
 * Checks Body.read against the fake Health Connect store in HealthConnectShadow, seeded through
 * Records, and checks Cause.of, which turns a probe summary into an explanation. Host.newPhone
 * runs before each test, so the shared stubs start empty. A default read leaves out records this
 * app wrote and nights that are too old, and adds a probe of counts and missing permissions. A
 * read with own = true returns only this app's records and has no probe. Cause.of yields a State
 * with a key, line, button and action, and that State survives a round trip through json().
 */
package lol.vibeoverflow.jitters

import java.time.Duration
import kotlinx.coroutines.runBlocking
import lol.vibeoverflow.jitters.stubs.HealthConnectShadow
import lol.vibeoverflow.jitters.stubs.Host
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BodyTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun newPhone() = Host.newPhone()

    @Test
    fun readsOtherAppsRecordsAndLeavesOutItsOwn() {
        // Permissions are granted before seeding so every read type is allowed.
        Records.grantAll()
        // Adds a 300-minute night, 3000 steps yesterday, 6500 today and a resting rate of 58, all
        // with the Cause.SHEALTH origin.
        Records.samsungNight()
        // Recorded by this app itself (as the sample does), and a night too old to be kept.
        runBlocking { HealthConnectShadow.client.insertRecords(listOf(Records.night(480, Records.wake.minus(Duration.ofDays(1))))) }
        // This night is 20 days old, so it is left out of the sleep list but still counted by the
        // probe.
        Records.fromSamsung(Records.night(400, Records.wake.minus(Duration.ofDays(20))))

        val body = runBlocking { Body.read(ctx) }
        val night = body.getJSONArray("sleep").getJSONObject(0)
        assertEquals(1, body.getJSONArray("sleep").length())
        // For night(300), the stages are 10 awake, 150 light, 75 deep and 75 REM minutes, and the
        // awake minutes are not counted as asleep.
        assertEquals(300, night.getInt("asleep_min"))
        assertEquals(75, night.getInt("deep_min"))
        assertEquals(75, night.getInt("rem_min"))
        assertEquals(Records.wake.toEpochMilli(), night.getLong("end_ms"))
        // Steps are keyed by the ISO date of each day, so yesterday's 3000 sits under its date
        // string.
        assertEquals(3000, body.getJSONObject("steps").getInt(Records.today.minusDays(1).toString()))
        assertEquals(58, body.getJSONArray("rhr").getJSONObject(0).getInt("bpm"))
        // Only the Cause.SHEALTH origin is listed because the app's own 480-minute night is
        // excluded.
        assertEquals(JSONArray().put(Cause.SHEALTH).toString(), body.getJSONObject("origins").getJSONArray("sleep").toString())
        // The probe's summary counts the old night too, and nothing is missing.
        val probe = body.getJSONObject("probe")
        // The two counted nights are the recent one and the 20-day-old one, both from
        // Cause.SHEALTH; the app's own night is not among them.
        assertEquals(2, probe.getJSONObject("types").getJSONObject("sleep").getInt("n"))
        assertEquals(0, probe.getJSONArray("missing").length())
        assertEquals("unavailable", probe.getString("background"))

        val own = runBlocking { Body.read(ctx, own = true) }
        // With own = true, the only sleep is the 480-minute night this test inserted directly
        // through the client.
        assertEquals(480, own.getJSONArray("sleep").getJSONObject(0).getInt("asleep_min"))
        // Steps came only from Cause.SHEALTH, so the own read has none.
        assertEquals(0, own.getJSONObject("steps").length())
        assertTrue(!own.has("probe"))
    }

    @Test
    fun causeExplainsWhatIsMissing() {
        // Builds the probe shape that Cause.of reads: a "missing" array of permission names and a
        // "types" object of per-type summaries.
        fun probe(missing: List<String> = emptyList(), vararg types: Pair<String, JSONObject>) = JSONObject()
            .put("missing", JSONArray(missing))
            .put("types", JSONObject().apply { types.forEach { (k, v) -> put(k, v) } })
        // Builds a per-type summary with a record count "n" and the packages it came from.
        fun seen(n: Int, vararg origins: String) = JSONObject().put("n", n).put("origins", JSONArray(origins.toList()))

        // Sleep and heart rate are both missing, but the line names sleep alone, so missing sleep
        // is told on its own.
        val sleep = Cause.of(probe(listOf("READ_HEART_RATE", "READ_SLEEP")), samsung = false)!!
        assertEquals("permission", sleep.key)
        assertEquals("Health Connect does not let him read your sleep yet. Tap below and allow it.", sleep.line)
        assertEquals("ask", sleep.action)
        // When sleep is granted, the line lists the other missing readings together, and the
        // samsung flag does not change it.
        assertEquals("Health Connect does not let him read heart rate and steps yet. Tap below and allow it.",
            Cause.of(probe(listOf("READ_HEART_RATE", "READ_STEPS")), true)!!.line)

        val steps = "steps" to seen(5, Cause.SHEALTH)
        // When sleep arrives from Cause.SHEALTH there is nothing to explain, so the result is
        // null.
        assertNull(Cause.of(probe(emptyList(), "sleep" to seen(1, Cause.SHEALTH), steps), true))
        // The same empty sleep with steps from Cause.SHEALTH gives null when samsung is false.
        assertNull(Cause.of(probe(emptyList(), "sleep" to seen(0), steps), false))
        // With samsung true, the same data points the user to Cause.SHEALTH through the "shealth"
        // action.
        assertEquals("shealth", Cause.of(probe(emptyList(), "sleep" to seen(0), steps), true)!!.action)
        // Steps arrive from another package and no sleep arrives, so the cause sends the user to
        // Health Connect's settings.
        val none = Cause.of(probe(emptyList(), "sleep" to seen(0), "steps" to seen(5, "com.google.android.apps.fitness")), true)!!
        assertEquals("no-samsung-health", none.key)
        assertEquals("Open Health Connect", none.button)
        assertEquals("hc", none.action)
        // assertEquals relies on State's equals, so State.from must restore every field that
        // json() writes.
        assertEquals(none, Cause.State.from(none.json()))
    }
}
