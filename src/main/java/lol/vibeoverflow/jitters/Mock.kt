/*
 * Builds one fixed fourteen-day pattern of sleep, steps, resting heart rate and runs, counted back
 * from a given date, and offers it in three forms. days() holds the numbers, and stages() splits
 * each night into sleep stages. records() and json() both build on those two functions, so their
 * figures agree for the same zone and date. seed() inserts records() into Health Connect. clear()
 * deletes the four record types over a time window that covers the pattern.
 */
package lol.vibeoverflow.jitters

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * A believable fortnight of made-up health data for a development device:
 * seeded into this phone's Health Connect, shaped as JSON, and cleared
 * again afterwards.
 */
object Mock {

    /**
     * Each client ID is this prefix plus the kind and the ISO date, so the IDs differ for each day
     * and kind.
     */
    private const val ID = "jitters-sample-"

    /**
     * Volatile, so a write on one thread is visible to reads on other threads; nothing in this
     * file sets or reads it.
     */
    @Volatile
    var running = false

    /** Write permissions needed to seed the sample. */
    val WRITE = setOf(
        HealthPermission.getWritePermission(SleepSessionRecord::class),
        HealthPermission.getWritePermission(StepsRecord::class),
        HealthPermission.getWritePermission(ExerciseSessionRecord::class),
        HealthPermission.getWritePermission(RestingHeartRateRecord::class),
    )

    private class Night(val start: ZonedDateTime, val end: ZonedDateTime)
    /**
     * One day's figures; night is the sleep that ends at 07:10 on the morning of date.
     */
    private class Day(
        val date: LocalDate, val night: Night,
        val steps: Long, val runMin: Long, val rhr: Long,
    )

    private fun days(
        zone: ZoneId = ZoneId.systemDefault(),
        today: LocalDate = LocalDate.now(zone),
    ): List<Day> {
        val days = ArrayList<Day>()
        // Goes oldest first, so today is the last day in the list; k is the number of days back
        // from today.
        for (k in 13 downTo 0) {
            val date = today.minusDays(k.toLong())
            val wake = date.atTime(7, 10).atZone(zone)
            // Minutes of the night before waking at 07:10; three nights run short.
            val mins = when (k) {
                0 -> 275L
                4 -> 350L
                9 -> 395L
                else -> 415L + k * 7 % 30
            }
            // The night lasts mins + 20 minutes. For k = 5, mins is 415 + 35 % 30 = 420, so sleep
            // starts 440 minutes before 07:10, at 23:50 the evening before.
            val start = wake.minusMinutes(mins + 20)
            // % binds before +, so for k = 2 steps are 6500 + 2674 % 4000 = 9174 and for k = 3
            // they are 6511. Resting heart rate runs from 58 to 61, except 66 today.
            days += Day(
                date, Night(start, wake),
                steps = when (k) {
                    0 -> 300L
                    1 -> 1100L
                    else -> 6500L + k * 1337 % 4000
                },
                runMin = if (k == 3 || k == 8) 35 else 0,
                rhr = if (k == 0) 66L else 58L + k % 4,
            )
        }
        return days
    }

    /**
     * Seconds are zero after truncation, so the formatter prints hours and minutes, then the
     * offset.
     */
    private fun iso(t: ZonedDateTime) =
        t.toOffsetDateTime().truncatedTo(ChronoUnit.MINUTES).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /** Light/deep/REM cycles before midnight's midpoint, one 8-minute awakening at it, light/REM after. */
    private fun stages(n: Night): List<SleepSessionRecord.Stage> {
        val out = ArrayList<SleepSessionRecord.Stage>()
        var cur = n.start.toInstant()
        val end = n.end.toInstant()
        val mid = cur.plus(Duration.between(cur, end).dividedBy(2))
        var woke = false
        // Each pass emits one whole cycle. For a 440-minute night the midpoint is at 220 and the
        // cycles end at 90, 180 and 270. The 8-minute awakening therefore falls at 270, the first
        // cycle boundary at or after the midpoint.
        while (cur < end) {
            val waking = !woke && cur >= mid
            for ((stage, mins) in when {
                waking -> listOf(SleepSessionRecord.STAGE_TYPE_AWAKE to 8L)
                cur < mid -> listOf(
                    SleepSessionRecord.STAGE_TYPE_LIGHT to 45L,
                    SleepSessionRecord.STAGE_TYPE_DEEP to 20L,
                    SleepSessionRecord.STAGE_TYPE_REM to 25L,
                )
                else -> listOf(
                    SleepSessionRecord.STAGE_TYPE_LIGHT to 45L,
                    SleepSessionRecord.STAGE_TYPE_LIGHT to 20L,
                    SleepSessionRecord.STAGE_TYPE_REM to 25L,
                )
            }) {
                if (cur >= end) break
                // Clamps the last stage to the wake time; in that night a REM stage starting at
                // 433 ends at 440, not 458.
                val next = cur.plus(Duration.ofMinutes(mins)).let { if (it < end) it else end }
                out += SleepSessionRecord.Stage(cur, next, stage)
                cur = next
            }
            // Set only after the awakening pass, so the night gets exactly one awakening.
            if (waking) woke = true
        }
        return out
    }

    /** The fortnight as records, ready to insert. */
    internal fun records(
        zone: ZoneId = ZoneId.systemDefault(),
        today: LocalDate = LocalDate.now(zone),
    ): List<Record> = days(zone, today).flatMap { day ->
        buildList {
            add(SleepSessionRecord(
                day.night.start.toInstant(), day.night.start.offset,
                day.night.end.toInstant(), day.night.end.offset,
                Metadata.manualEntry("${ID}sleep-${day.date}"),
                stages = stages(day.night),
            ))
            // Steps cover 09:00 to 19:00 on the day, with the wake time's zone and offset used for
            // both ends.
            add(StepsRecord(
                day.date.atTime(9, 0).atZone(day.night.end.zone).toInstant(), day.night.end.offset,
                day.date.atTime(19, 0).atZone(day.night.end.zone).toInstant(), day.night.end.offset,
                day.steps, Metadata.manualEntry("${ID}steps-${day.date}"),
            ))
            // A single sample at the wake instant.
            add(RestingHeartRateRecord(
                day.night.end.toInstant(), day.night.end.offset, day.rhr,
                Metadata.manualEntry("${ID}rhr-${day.date}"),
            ))
            if (day.runMin > 0) {
                val s = day.date.atTime(18, 0).atZone(day.night.end.zone)
                add(ExerciseSessionRecord(
                    s.toInstant(), s.offset, s.plusMinutes(day.runMin).toInstant(), s.offset,
                    Metadata.manualEntry("${ID}run-${day.date}"),
                    ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
                ))
            }
        }
    }

    /** The same fortnight shaped as JSON: sleep, steps, exercise and
     *  resting heart rate. */
    fun json(
        zone: ZoneId = ZoneId.systemDefault(),
        today: LocalDate = LocalDate.now(zone),
    ): JSONObject {
        // These are the same days and stages that records() uses, so the JSON matches the inserted
        // data.
        val days = days(zone, today)
        // Sums whole minutes for the given stage types. For the 440-minute night, asleep is 432
        // because the 8 awake minutes are left out; deep is 60 and REM is 107.
        fun min(stages: List<SleepSessionRecord.Stage>, vararg types: Int) =
            stages.filter { it.stage in types }
                .sumOf { Duration.between(it.startTime, it.endTime).toMinutes() }
        // steps is an object keyed by ISO date, while sleep, exercise and rhr are arrays in day
        // order.
        return JSONObject()
            .put("source", "sample").put("app", BuildConfig.VERSION_NAME)
            .put("sleep", JSONArray().apply { days.forEach { d ->
                val st = stages(d.night)
                put(JSONObject()
                    .put("start", iso(d.night.start)).put("end", iso(d.night.end))
                    .put("end_ms", d.night.end.toInstant().toEpochMilli())
                    .put("asleep_min", min(st, SleepSessionRecord.STAGE_TYPE_LIGHT,
                        SleepSessionRecord.STAGE_TYPE_DEEP, SleepSessionRecord.STAGE_TYPE_REM))
                    .put("deep_min", min(st, SleepSessionRecord.STAGE_TYPE_DEEP))
                    .put("rem_min", min(st, SleepSessionRecord.STAGE_TYPE_REM))
                )
            } })
            .put("steps", JSONObject().apply { days.forEach { d -> put(d.date.toString(), d.steps) } })
            .put("exercise", JSONArray().apply { days.forEach { d -> if (d.runMin > 0) put(JSONObject()
                .put("start", iso(d.date.atTime(18, 0).atZone(d.night.end.zone)))
                .put("min", d.runMin).put("type", ExerciseSessionRecord.EXERCISE_TYPE_RUNNING)
            ) } })
            .put("rhr", JSONArray().apply { days.forEach { d -> put(JSONObject()
                .put("at", iso(d.night.end)).put("bpm", d.rhr)
            ) } })
    }

    /** Write the fortnight into this phone's Health Connect. */
    suspend fun seed(ctx: Context) {
        // One call inserts every record, using the default zone and today.
        HealthConnectClient.getOrCreate(ctx).insertRecords(records())
    }

    /** Delete every sleep, steps, resting heart rate and exercise record
     *  from fourteen days before [today] to two days after it, using the
     *  given client [hc]. */
    suspend fun clear(
        ctx: Context, hc: HealthConnectClient = HealthConnectClient.getOrCreate(ctx),
        zone: ZoneId = ZoneId.systemDefault(), today: LocalDate = LocalDate.now(zone),
    ) {
        // The oldest night (k = 13) lasts 416 + 20 minutes before 07:10, so it starts at 23:54 on
        // this first day.
        val start = today.minusDays(14).atStartOfDay(zone).toInstant()
        // The window ends past today's 19:00 steps.
        val end = today.plusDays(2).atStartOfDay(zone).toInstant()
        for (kind in listOf(
            SleepSessionRecord::class, StepsRecord::class,
            RestingHeartRateRecord::class, ExerciseSessionRecord::class,
        )) {
            // Deletion goes by type and time range, not by the sample IDs.
            hc.deleteRecords(recordType = kind, timeRangeFilter = TimeRangeFilter.between(start, end))
        }
    }
}
