package lol.vibeoverflow.jitters

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.widget.RemoteViews
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONObject

/** What the pocket face should show, and the widget plumbing around it. */
object Pocket {

    /**
     * Only time of day, charging and steps feed the mood; heart readings are passed as unavailable
     * and ambient as off.
     */
    fun mood(minuteOfDay: Int, charging: Boolean, stepsToday: Int): Mood =
        Mood.of(WristNow(null, null, stepsToday, minuteOfDay, ambient = false, charging = charging))

    /**
     * Persist today's step total from a sync. Days without a step count are ignored rather than
     * treated as zero. The stored date lets [stepsToday] discard stale totals after midnight.
     */
    fun keepSteps(ctx: Context, read: JSONObject) {
        val today = LocalDate.now().toString()
        // A missing "steps" object and a missing entry for today both give -1, so nothing is
        // saved.
        val steps = read.optJSONObject("steps")?.optLong(today, -1L) ?: -1L
        if (steps >= 0L) ctx.getSharedPreferences(Sync.PREFS, Context.MODE_PRIVATE).edit()
            .putString("steps_day", today).putLong("steps_today", steps).apply()
    }

    /** Today's steps when the saved total is for today; otherwise 0 before today's first sync. */
    fun stepsToday(ctx: Context): Int {
        val sp = ctx.getSharedPreferences(Sync.PREFS, Context.MODE_PRIVATE)
        if (sp.getString("steps_day", null) != LocalDate.now().toString()) return 0
        return sp.getLong("steps_today", 0L).toInt()
    }

    fun charging(ctx: Context): Boolean {
        // A null receiver only reads the sticky battery broadcast without registering; a missing
        // intent leaves s null, which counts as not charging.
        val s = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery is still plugged in, so it counts as charging.
        return s == BatteryManager.BATTERY_STATUS_CHARGING || s == BatteryManager.BATTERY_STATUS_FULL
    }

    fun now(ctx: Context): Mood {
        val t = LocalTime.now()
        // Minute of day, e.g. 13:45 gives 13 * 60 + 45 = 825.
        return mood(t.hour * 60 + t.minute, charging(ctx), stepsToday(ctx))
    }

    fun art(mood: Mood): Int = when (mood) {
        Mood.CALM -> R.drawable.face_calm
        Mood.BOUNCY -> R.drawable.face_bouncy
        Mood.JITTERY -> R.drawable.face_jittery
        Mood.SLEEPY -> R.drawable.face_sleepy
        Mood.EATING -> R.drawable.face_eating
    }

    fun views(ctx: Context, mood: Mood): RemoteViews = RemoteViews(ctx.packageName, R.layout.pocket).apply {
        setImageViewResource(R.id.face, art(mood))
        setContentDescription(R.id.face, "Jitters, ${mood.name.lowercase()}")
        setOnClickPendingIntent(
            R.id.face,
            PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
    }

    /** Ask the launcher to pin it. Returns whether the request was sent. */
    fun pin(ctx: Context): Boolean {
        val m = AppWidgetManager.getInstance(ctx)
        // The pin request is only attempted when the launcher supports pinning.
        return m.isRequestPinAppWidgetSupported &&
            m.requestPinAppWidget(ComponentName(ctx, PocketWidget::class.java), null, null)
    }

    fun refresh(ctx: Context) {
        val m = AppWidgetManager.getInstance(ctx)
        val ids = m.getAppWidgetIds(ComponentName(ctx, PocketWidget::class.java))
        if (ids.isNotEmpty()) m.updateAppWidget(ids, views(ctx, now(ctx)))
    }
}
