/*
 * Builds Health Connect records timed around wake, two minutes before the object was first used,
 * and inserts them into the fake store with the Cause.SHEALTH origin. Because wake, today and zone
 * are fixed when the object is initialised, every test and every call agree on the same night and
 * the same days. samsungNight seeds the standard data set, and grantAll grants the read
 * permissions so that Body can read it.
 */
package lol.vibeoverflow.jitters

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import lol.vibeoverflow.jitters.stubs.HealthConnectShadow

/** Records as a watch's app would put them into Health Connect, ending two minutes ago. */
object Records {
    val zone: ZoneId = ZoneId.systemDefault()
    /**
     * Two minutes in the past, so a record that ends at wake is already over when it is read.
     */
    val wake: Instant = Instant.now().minus(Duration.ofMinutes(2))
    /**
     * Today is the local date of wake in the system zone.
     */
    val today: LocalDate = wake.atZone(zone).toLocalDate()

    /** The night before [wake]: 10 awake minutes, then [asleep] minutes of light sleep, deep sleep and REM. */
    fun night(asleep: Long, end: Instant = wake): SleepSessionRecord {
        // For night(300), the night starts 310 minutes before end; it has awake until a (+10),
        // light until b (+150) and deep until c (+75), and REM takes the 75 minutes left.
        val start = end.minus(Duration.ofMinutes(asleep + 10))
        val a = start.plus(Duration.ofMinutes(10))
        // With an odd asleep value, integer division rounds the light and deep stages down, and
        // REM absorbs the remainder.
        val b = a.plus(Duration.ofMinutes(asleep / 2))
        val c = b.plus(Duration.ofMinutes(asleep / 4))
        return SleepSessionRecord(
            start, null, end, null, Metadata.manualEntry(),
            stages = listOf(
                SleepSessionRecord.Stage(start, a, SleepSessionRecord.STAGE_TYPE_AWAKE),
                SleepSessionRecord.Stage(a, b, SleepSessionRecord.STAGE_TYPE_LIGHT),
                SleepSessionRecord.Stage(b, c, SleepSessionRecord.STAGE_TYPE_DEEP),
                SleepSessionRecord.Stage(c, end, SleepSessionRecord.STAGE_TYPE_REM),
            ),
        )
    }

    fun steps(day: LocalDate, count: Long): StepsRecord {
        // The record starts at 06:00 of the day, but no later than a minute before wake, so a
        // record for today never lies in the future.
        val start = minOf(day.atTime(6, 0).atZone(zone).toInstant(), wake.minusSeconds(60))
        return StepsRecord(start, null, start.plusSeconds(30), null, count, Metadata.manualEntry())
    }

    fun run(day: LocalDate, minutes: Long): ExerciseSessionRecord {
        val start = day.atTime(6, 0).atZone(zone).toInstant()
        return ExerciseSessionRecord(
            start, null, start.plus(Duration.ofMinutes(minutes)), null, Metadata.manualEntry(),
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null,
        )
    }

    /**
     * A single resting reading taken at wake, 58 bpm by default.
     */
    fun rhr(bpm: Long = 58): RestingHeartRateRecord = RestingHeartRateRecord(wake, null, bpm, Metadata.manualEntry())

    /** Puts [records] in as Samsung Health. */
    fun fromSamsung(vararg records: Record) = runBlocking { HealthConnectShadow.insertAs(Cause.SHEALTH, records.toList()) }

    /** A Samsung watch's last night (5 h asleep), a lazy yesterday, today's steps and a resting heart rate. */
    fun samsungNight() = fromSamsung(night(300), steps(today.minusDays(1), 3000), steps(today, 6500), rhr())

    fun grantAll() = HealthConnectShadow.permissions.grantPermissions(Body.PERMISSIONS)
}
