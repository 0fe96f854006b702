/*
 * Drives MainActivity through Host, which launches it under Robolectric, and through its bridge
 * verbs connect and sample, then reads the outcome from Sync's status line. The fake Health
 * Connect client in HealthConnectShadow stands in for the phone's store, and Site stands in for
 * the pet's page and collects synced bodies and diagnostics. Permission sheets are answered by
 * sheet(), which feeds a result back into the activity. Host.idle drains main-thread work, and
 * Host.await polls until background syncs have set Sync.line. Sync.line, Site and the shadow's
 * settings are shared statics, so Host.newPhone resets them before each test.
 */
package lol.vibeoverflow.jitters

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import lol.vibeoverflow.jitters.stubs.HealthConnectShadow
import lol.vibeoverflow.jitters.stubs.Host
import lol.vibeoverflow.jitters.stubs.Site
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.work.WorkManager
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A pairing link with the code abc123, which is why synced bodies are looked up under "abc123"
     * in Site.bodies.
     */
    private val paired = "jitters://pair?code=abc123"

    @Before
    fun newPhone() = Host.newPhone()

    private fun line(a: MainActivity) = Sync.status(a).getString("line")
    /**
     * Waits on Sync.line, which a finished background run sets, then returns the text that status
     * builds from it.
     */
    private fun lineAfter(a: MainActivity, prefix: String): String {
        // A timeout is rethrown as an AssertionError carrying the current line, so a failed wait
        // shows what the phone said instead.
        try { Host.await { Sync.line?.startsWith(prefix) == true } } catch (e: Exception) { throw AssertionError("line: ${Sync.line}") }
        return line(a)
    }

    @Test
    fun connectSaysUnpairedOrOpensTheStore() {
        val a = Host.launch().get()
        Host.bridge(a).connect()
        Host.idle()
        // Without a remembered code, connect only asks the user to reload the page.
        assertEquals("The page has not told the phone who you are yet; reload him and tap again.", line(a))

        Sync.remember(a, "abc123")
        HealthConnectShadow.status = HealthConnectClient.SDK_UNAVAILABLE
        Host.bridge(a).connect()
        Host.idle()
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("market://details?id=com.google.android.apps.healthdata"))
    }

    /** Health Connect's permission sheet comes back with [granted] allowed. */
    private fun sheet(a: MainActivity, granted: Boolean): Array<String> {
        // Takes the permission request the activity launched for a result; this consumes it, so
        // each connect needs exactly one sheet call.
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Every requested permission gets the same answer, either all granted or all denied.
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // The fake client's grants are set as well, so the reads that follow see the same answer
        // the sheet gave.
        if (granted) Records.grantAll()
        // Delivers the sheet's answer to the activity's result callback, as the system would.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        return names
    }

    @Test
    fun connectAsksThenSchedulesAndSyncsOrSaysWhatIsMissing() {
        Records.samsungNight()
        val a = Host.launch(paired).get()
        Host.bridge(a).connect()
        Host.idle()
        // Some refused: the line, and a report.
        assertEquals(Body.PERMISSIONS, sheet(a, granted = false).toSet())
        assertTrue(lineAfter(a, "He needs").startsWith("He needs sleep, steps, exercise and heart rate to live your day."))
        // A refusal also posts a diagnostic with the stage "permission" to Site, which arrives in
        // the background.
        Host.await { Site.diags.any { it.getString("stage") == "permission" } }

        // All granted: background sync is scheduled and a sync runs.
        Host.bridge(a).connect()
        Host.idle()
        sheet(a, granted = true)
        lineAfter(a, "Synced.")
        // After a granted sync, the status line is Sync.describe applied to the state JSON stored
        // under "state" in the "jitters" prefs.
        assertEquals(Sync.describe(JSONObject(a.getSharedPreferences("jitters", 0).getString("state", null)!!)), line(a))
        // Granting schedules one unique WorkManager job named "sync".
        assertEquals(1, WorkManager.getInstance(a).getWorkInfosForUniqueWork("sync").get().size)
    }

    @Test
    fun syncNowSendsTheNightAndTellsThePage() {
        val a = Host.launch(paired).get()
        Records.grantAll()
        Records.samsungNight()
        // Adds a 30-minute run two days back, so one exercise session is sent.
        Records.fromSamsung(Records.run(Records.today.minusDays(2), 30))
        a.syncNow()
        lineAfter(a, "Synced.")
        val sent = Site.bodies.getValue("abc123").single()
        // The expected counts are 1 night, 2 step days (yesterday and today), 1 run and 1 resting
        // rate; steps is a JSON object, so optJSONArray gives null and its key count is used.
        assertEquals(listOf(1, 2, 1, 1), listOf("sleep", "steps", "exercise", "rhr").map { sent.optJSONArray(it)?.length() ?: sent.getJSONObject(it).length() })
        val prefs = a.getSharedPreferences("jitters", 0)
        assertTrue(prefs.getLong("synced_at", 0) > 0)
        assertEquals(Sync.describe(JSONObject(prefs.getString("state", null)!!)), line(a))
        // The page is told through JavaScript, and the window.jxApp guard makes the call do
        // nothing on a page without that object.
        assertEquals("window.jxApp&&jxApp.synced()", shadowOf(Host.web(a)).lastEvaluatedJavascript)

        // A different 16-character key for the same pet makes Site refuse, and the refusal becomes
        // the line.
        Sync.rememberKey(a, "q".repeat(16))
        a.syncNow()
        assertEquals("this pet belongs to another phone", lineAfter(a, "this pet"))
        // Every read now throws a SecurityException, which yields the line asking to connect
        // again.
        HealthConnectShadow.client.overrides.readRecords = MutableStub { throw SecurityException("not now") }
        a.syncNow()
        assertEquals("Health Connect did not let him read. Tap connect again.", lineAfter(a, "Health Connect did"))
        // Reads succeed again, empty, so that in the next step only the network fails.
        HealthConnectShadow.client.overrides.readRecords = MutableStub { ReadRecordsResponse(emptyList(), null) }
        // Inside this block Site cannot be reached, so the sync fails on the connection.
        Site.unreachable {
            a.syncNow()
            assertEquals("No connection to his page. Try again on Wi-Fi.", lineAfter(a, "No connection"))
        }
    }

    @Test
    fun resumeRecordsThePermissionCauseThenSyncsOnceAllIsGranted() {
        // Marks the permissions as already asked before launch; with nothing granted yet, the
        // status shows the permission cause and its button.
        app.getSharedPreferences("jitters", 0).edit().putBoolean("asked", true).commit()
        val controller = Host.launch(paired)
        val a = controller.get()
        val status = Sync.status(a)
        assertEquals("Health Connect does not let him read your sleep yet. Tap below and allow it.", status.getString("line"))
        assertEquals("Allow in Health Connect", status.getString("button"))

        Records.grantAll()
        Records.samsungNight()
        val widgets = shadowOf(AppWidgetManager.getInstance(a))
        // Places a widget and marks its description "stale", so a redraw on resume can be seen.
        val face = widgets.getViewFor(widgets.createWidget(PocketWidget::class.java, R.layout.pocket))
        face.contentDescription = "stale"
        // Pausing and resuming after the grants makes the activity redraw the widget and start a
        // sync.
        controller.pause().resume()
        assertTrue(face.contentDescription.startsWith("Jitters, "))
        lineAfter(a, "Synced.")
        // Once everything is granted and synced, no cause is recorded.
        assertEquals(null, Sync.cause(a))
        assertEquals(1, WorkManager.getInstance(a).getWorkInfosForUniqueWork("sync").get().size)
    }

    @Test
    fun sampleGoesThroughHealthConnectOrStraightToTheSite() {
        val a = Host.launch(paired).get()
        // Grants both the sample's write permissions and the read permissions, so the sample goes
        // through Health Connect.
        HealthConnectShadow.permissions.grantPermissions(Mock.WRITE + Body.PERMISSIONS)
        Host.bridge(a).sample()
        assertTrue(lineAfter(a, "Sample sent").startsWith("Sample sent through Health Connect. Synced. Last night "))
        val sent = Site.bodies.getValue("abc123").single()
        // The body sent to Site is marked as a sample that came from Health Connect.
        assertTrue(sent.getBoolean("sample"))
        assertEquals("health_connect", sent.getString("source"))
        assertTrue(sent.getJSONArray("sleep").length() > 0)
        // After the sync, no sleep sessions remain in the fake store, so the sample's records do
        // not linger.
        val left = runBlocking { HealthConnectShadow.client.readRecords(ReadRecordsRequest(SleepSessionRecord::class, TimeRangeFilter.after(Instant.EPOCH))) }
        assertTrue(left.records.isEmpty())
        // A sample does not store its steps under "steps_day" for the widget.
        assertFalse(a.getSharedPreferences("jitters", 0).contains("steps_day"))

        // Write refused, then no Health Connect at all: the sample goes straight to the site.
        HealthConnectShadow.permissions.revokePermission(Mock.WRITE.first())
        Host.bridge(a).sample()
        Host.idle()
        sheet(a, granted = false)
        assertTrue(lineAfter(a, "Sample sent").startsWith("Sample sent straight to his page (Health Connect did not allow the sample's write (9 missing))."))
        HealthConnectShadow.status = HealthConnectClient.SDK_UNAVAILABLE
        // Clears the previous "Sample sent" line, otherwise lineAfter would match the old line at
        // once.
        Sync.line = null
        Host.bridge(a).sample()
        assertTrue(lineAfter(a, "Sample sent").startsWith("Sample sent straight to his page (this phone has no Health Connect)."))
        // A direct sample is sent with the source "sample" instead of "health_connect".
        assertEquals("sample", Site.bodies.getValue("abc123").last().getString("source"))
    }

    @Test
    fun connectOpensWhatTheRecordedCausePointsTo() {
        val a = Host.launch(paired).get()
        // A recorded cause with the action "hc" makes connect open Health Connect's settings.
        Sync.store(a, Cause.State("no-samsung-health", "line", "Open Health Connect", "hc"))
        Host.bridge(a).connect()
        Host.idle()
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // On a Samsung phone whose watch passes steps but no sleep, the probe records why.
        val shealth = ComponentName(Cause.SHEALTH, "${Cause.SHEALTH}.Main")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = Cause.SHEALTH })
        shadowOf(app.packageManager).addActivityIfNotPresent(shealth)
        shadowOf(app.packageManager).addIntentFilterForActivity(shealth,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        Records.grantAll()
        // Only today's steps from Cause.SHEALTH, with no sleep, which the probe records as
        // "no-sleep".
        Records.fromSamsung(Records.steps(Records.today, 4000))
        a.syncNow()
        Host.await { Sync.cause(a)?.key == "no-sleep" }
        // Clearing Sync.line makes status fall back to the recorded cause's line and button.
        Sync.line = null
        assertTrue(line(a).startsWith("Samsung Health passes on steps but not sleep"))
        assertEquals("Open Samsung Health", Sync.status(a).getString("button"))
        Host.bridge(a).connect()
        Host.idle()
        // connect now launches the Cause.SHEALTH package, as the "no-sleep" cause directs.
        assertEquals(Cause.SHEALTH, shadowOf(app).nextStartedActivity.component?.packageName)
    }
}
