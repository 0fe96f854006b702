/*
 * Checks the home-screen widget: PocketWidget draws a face and description chosen by Pocket.mood
 * or Mood.of, opens MainActivity on a click, and is drawn again after each Sync.run. Pocket.mood
 * ranks charging first, then the night hours, then a step threshold, with minutes counted from
 * midnight. Today's steps are stored in the "jitters" prefs along with the day they belong to, and
 * stepsToday returns 0 once that day has passed.
 */
package lol.vibeoverflow.jitters

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.BatteryManager
import android.widget.ImageView
import kotlinx.coroutines.runBlocking
import lol.vibeoverflow.jitters.Mood.BOUNCY
import lol.vibeoverflow.jitters.Mood.CALM
import lol.vibeoverflow.jitters.Mood.EATING
import lol.vibeoverflow.jitters.Mood.JITTERY
import lol.vibeoverflow.jitters.Mood.SLEEPY
import lol.vibeoverflow.jitters.stubs.Host
import lol.vibeoverflow.jitters.stubs.Site
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PocketTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun newPhone() = Host.newPhone()

    @Test
    fun placedWidgetShowsTheMoodOpensTheAppAndFollowsEachSync() {
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Creating the widget runs its provider, which sets the face and its description.
        val id = widgets.createWidget(PocketWidget::class.java, R.layout.pocket)
        val face = widgets.getViewFor(id) as ImageView
        assertEquals("Jitters, eating", face.contentDescription)
        assertEquals(R.drawable.face_eating, shadowOf(face.drawable).createdFromResId)
        face.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // A real sync keeps today's steps and draws the placed widget again.
        face.contentDescription = "stale"
        Site.start()
        Sync.remember(app, "abc123")
        Records.grantAll()
        Records.fromSamsung(Records.steps(Records.today, 7000))
        // The sync stores today's 7000 steps and redraws the widget; charging still outranks the
        // steps, so the mood stays EATING.
        runBlocking { Sync.run(app) }
        assertEquals(7000, Pocket.stepsToday(app))
        assertEquals("Jitters, eating", face.contentDescription)
    }

    @Test
    fun moodPrecedence() {
        // At 03:00 while charging, the mood is EATING despite the night hour and 9000 steps,
        // because charging is checked first.
        assertEquals(EATING, Pocket.mood(3 * 60, charging = true, stepsToday = 9000))
        assertEquals(SLEEPY, Pocket.mood(23 * 60, false, 9000))
        // Minute 419 (06:59) is still night; minute 420 on the next line is not.
        assertEquals(SLEEPY, Pocket.mood(7 * 60 - 1, false, 9000))
        assertEquals(BOUNCY, Pocket.mood(7 * 60, false, 6000))
        // 6000 steps make the mood BOUNCY and 5999 leave it CALM, so the cut is at 6000.
        assertEquals(CALM, Pocket.mood(12 * 60, false, 5999))
        // With 60 as the second value, 81 is JITTERY even at minute 120, while 80 at noon is CALM.
        assertEquals(JITTERY, Mood.of(WristNow(81, 60, 0, 2 * 60, ambient = false, charging = false)))
        assertEquals(CALM, Mood.of(WristNow(80, 60, 0, 12 * 60, ambient = false, charging = false)))
        assertEquals(JITTERY, Mood.of(WristNow(101, null, 9000, 12 * 60, ambient = false, charging = false)))
        // ambient = true gives SLEEPY even when the first value is 150.
        assertEquals(SLEEPY, Mood.of(WristNow(150, null, 0, 12 * 60, ambient = true, charging = false)))
    }

    @Test
    fun storedStepsCountOnlyForToday() {
        val today = java.time.LocalDate.now()
        // Steps stored under yesterday's date do not count for today.
        Pocket.keepSteps(app, JSONObject().put("steps", JSONObject().put(today.minusDays(1).toString(), 9000)))
        assertEquals(0, Pocket.stepsToday(app))
        Pocket.keepSteps(app, JSONObject().put("steps", JSONObject().put(today.toString(), 6100)))
        assertEquals(6100, Pocket.stepsToday(app))
        // Moving "steps_day" back a day makes the stored 6100 steps stale, so 0 is returned.
        app.getSharedPreferences("jitters", 0).edit().putString("steps_day", today.minusDays(1).toString()).commit()
        assertEquals(0, Pocket.stepsToday(app))
    }
}
