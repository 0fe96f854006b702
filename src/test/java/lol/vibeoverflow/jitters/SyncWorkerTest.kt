package lol.vibeoverflow.jitters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import lol.vibeoverflow.jitters.stubs.HealthConnectShadow
import lol.vibeoverflow.jitters.stubs.Host
import lol.vibeoverflow.jitters.stubs.Site
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("jitters", 0)

    @Before
    fun newPhone() = Host.newPhone()

    /**
     * Builds a fresh SyncWorker each time and calls doWork on this thread, so no WorkManager
     * queue, constraint or backoff applies to these runs.
     */
    private fun work(): Result = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    @Test
    fun scheduleEnqueuesOnePeriodicSyncThatPostsWithBackgroundReading() {
        Host.launch("jitters://pair?code=abc123")
        Sync.schedule(app)
        // Scheduling twice must still leave one unique "sync" work, because single() throws if
        // there are none or several.
        Sync.schedule(app)
        val sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get().single()
        assertEquals(TimeUnit.MINUTES.toMillis(15), sync.periodicityInfo?.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, sync.constraints.requiredNetworkType)

        HealthConnectShadow.permissions.grantPermissions(Body.PERMISSIONS + Body.BACKGROUND)
        Records.samsungNight()
        assertEquals(Result.success(), work())
        // getValue throws if nothing was posted under the pair code from the launch link.
        assertEquals(1, Site.bodies.getValue("abc123").size)
    }

    @Test
    fun workerSkipsRecordsRefusalRetriesAndReports() {
        Site.start()
        assertEquals(Result.success(), work())
        Sync.remember(app, "abc123")
        HealthConnectShadow.status = HealthConnectClient.SDK_UNAVAILABLE
        assertEquals(Result.success(), work())
        // With Health Connect unavailable, the run succeeds without writing "bg".
        assertFalse(prefs.contains("bg"))

        HealthConnectShadow.status = HealthConnectClient.SDK_AVAILABLE
        prefs.edit().putString("bg", "unavailable").commit()
        work()
        // No permissions are granted yet, and an existing "bg" value survives the run.
        assertEquals("unavailable", prefs.getString("bg", null))
        prefs.edit().remove("bg").commit()
        work()
        assertEquals("He syncs when you open him: reading in the background is off.", Sync.status(app).getString("bgline"))
        assertTrue(Site.bodies.isEmpty())

        HealthConnectShadow.permissions.grantPermissions(Body.PERMISSIONS + Body.BACKGROUND)
        // Once reading is allowed, a site that cannot be reached makes the worker ask for a retry.
        assertEquals(Result.retry(), Site.unreachable { work() })

        // Reading only in the foreground ends quietly; any other failure is reported.
        HealthConnectShadow.client.overrides.readRecords = MutableStub { throw IllegalStateException("must be in foreground") }
        assertEquals(Result.success(), work())
        HealthConnectShadow.client.overrides.readRecords = MutableStub { throw IllegalStateException("down") }
        assertEquals(Result.success(), work())
        // The report is awaited rather than asserted at once, because Host.await polls the site
        // for up to ten seconds.
        Host.await { Site.diags.any { it.getString("stage") == "background" } }
    }
}
