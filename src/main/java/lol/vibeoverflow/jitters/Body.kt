/*
 * Reads recent sleep, steps, exercise and resting heart rate from Health Connect into one JSON
 * object, alongside helpers for SDK status and permission checks. read drives the work. For each
 * type it fetches pages through all over the wider PROBE_DAYS window and passes the raw list to
 * readSeen, which writes a per-origin summary into a shared types object and keeps only records
 * from the DAYS start on. Each type runs inside part, so one type's failure is noted under
 * "failed" and the rest still run, while cancellation and security errors still escape. Unless own
 * is set, probe then adds granted permissions, background status and a heart rate summary beside
 * those per-type summaries.
 */
package lol.vibeoverflow.jitters

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads recent records from Health Connect.
 */
object Body {
  /**
   * Kept out of PERMISSIONS; background() offers it only when the device reports the feature as
   * available.
   */
  const val BACKGROUND = HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND
  const val DAYS = 14L
  /**
   * Bounds the loop in all; with pageSize 1000 this allows at most 50,000 records per type per
   * call.
   */
  const val MAX_PAGES = 50
  /**
   * Longer than DAYS, so origin summaries can show sources whose data is older than the kept
   * window.
   */
  const val PROBE_DAYS = 30L

  val PERMISSIONS: Set<String> = setOf(
    HealthPermission.getReadPermission(SleepSessionRecord::class),
    HealthPermission.getReadPermission(StepsRecord::class),
    HealthPermission.getReadPermission(ExerciseSessionRecord::class),
    HealthPermission.getReadPermission(RestingHeartRateRecord::class),
    HealthPermission.getReadPermission(HeartRateRecord::class),
  )

  /**
   * Sleep stages that don't count as asleep.
   */
  internal val AWAKE = setOf(
    SleepSessionRecord.STAGE_TYPE_AWAKE,
    SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
    SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED,
  )

  /**
   * Any Throwable from creating the client or querying the feature yields an empty set rather than
   * an error.
   */
  fun background(ctx: Context): Set<String> = try {
    val status = HealthConnectClient.getOrCreate(ctx)
      .features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND)

    if (status == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE)
      setOf(BACKGROUND)
    else
      emptySet()
  } catch (_: Throwable) {
    emptySet()
  }

  fun status(ctx: Context): Int = HealthConnectClient.getSdkStatus(ctx)
  fun available(ctx: Context): Boolean =
    status(ctx) == HealthConnectClient.SDK_AVAILABLE

  /**
   * Example: if steps came back in returned and sleep was already in current, the other three read
   * permissions remain.
   */
  fun missing(returned: Set<String>, current: Set<String>): Set<String> =
    PERMISSIONS - returned - current

  suspend fun granted(ctx: Context): Set<String> =
    HealthConnectClient.getOrCreate(ctx).permissionController.getGrantedPermissions()

  /**
   * The record's own offset when it has one, else this zone's.
   */
  internal fun iso(t: Instant, off: ZoneOffset?, zone: ZoneId): String =
    t.atOffset(off ?: zone.rules.getOffset(t))
      .truncatedTo(ChronoUnit.MINUTES)
      .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

  /**
   * Walk Health Connect pages until there is no page token, capped at [MAX_PAGES].
   * With [pkg] set, keeps only records from that package when [own], else only the others.
   */
  internal suspend fun <T : Record> all(
    hc: HealthConnectClient,
    type: KClass<T>,
    start: Instant,
    end: Instant,
    pkg: String? = null,
    own: Boolean = false,
  ): List<T> {
    val out = mutableListOf<T>()
    var pageToken: String? = null
    var pages = 0
    do {
      val response = hc.readRecords(
        ReadRecordsRequest(
          type,
          TimeRangeFilter.between(start, end),
          pageSize = 1000,
          pageToken = pageToken,
        ),
      )
      // Compares the origin match against own: own true keeps only pkg's records, own false keeps
      // every other origin's.
      out += if (pkg != null) {
        response.records.filter { (it.metadata.dataOrigin.packageName == pkg) == own }
      } else {
        response.records
      }
      // An empty token ends the loop just as null does.
      pageToken = response.pageToken
      pages++
    } while (!pageToken.isNullOrEmpty() && pages < MAX_PAGES)
    return out
  }

  private suspend fun part(
    root: JSONObject,
    name: String,
    block: suspend () -> Unit,
  ) {
    try {
      block()
    } catch (e: Exception) {
      // Cancellation must propagate to stop the coroutine, and a SecurityException goes to the
      // caller instead of counting as one type's failure.
      if (e is CancellationException || e is SecurityException) throw e
      // Record the failure and carry on with the other types.
      val failed = root.optJSONObject("failed") ?: JSONObject().also { root.put("failed", it) }
      failed.put(name, "${e.javaClass.simpleName}: ${e.message}")
    }
  }

  private suspend fun probe(
    hc: HealthConnectClient,
    back: Instant,
    end: Instant,
    zone: ZoneId,
    types: JSONObject,
  ): JSONObject {
    val probe = JSONObject()
    // Permission lookup and the heart rate read sit in separate try blocks, so either can fail
    // without hiding the other's result.
    try {
      val current = hc.permissionController.getGrantedPermissions()
      probe.put(
        "granted",
        JSONArray(current.intersect(PERMISSIONS).map { it.substringAfterLast('.') }.sorted()),
      )
      probe.put("missing", JSONArray(Cause.missing(current)))
      probe.put(
        "background",
        when {
          // Reported as refused when the feature exists on the device but the permission is not
          // held.
          BACKGROUND in current -> "granted"
          hasBackground(hc) -> "refused"
          else -> "unavailable"
        },
      )
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      probe.put("granted_failed", e.javaClass.simpleName)
    }

    try {
      // Only one page is read here, unlike all; capped records whether Health Connect had more
      // pages.
      val response = hc.readRecords(
        ReadRecordsRequest(HeartRateRecord::class, TimeRangeFilter.between(back, end), pageSize = 1000),
      )
      val summary = Cause.summary(
        response.records.map { it.metadata.dataOrigin.packageName to it.startTime },
        zone,
      )
      val capped = !response.pageToken.isNullOrEmpty()
      // put returns the same summary object, so capped lands inside the stored heart rate summary.
      types.put("heart_rate", summary.put("capped", capped))
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      types.put("heart_rate", JSONObject().put("failed", e.javaClass.simpleName))
    }

    // types already holds the summaries readSeen wrote during read, so the probe carries all five
    // types together.
    return probe.put("types", types)
  }

  private fun hasBackground(hc: HealthConnectClient): Boolean = try {
    hc.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
      HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
  } catch (_: Throwable) {
    false
  }

  /**
   * Reads sleep, steps, exercise and resting heart rate into one JSON object.
   */
  suspend fun read(
    ctx: Context,
    hc: HealthConnectClient = HealthConnectClient.getOrCreate(ctx),
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
    own: Boolean = false,
  ): JSONObject {
    // With DAYS 14 and PROBE_DAYS 30, records from 30 days back feed the summaries, but only the
    // last 14 days reach the output.
    val start = now.minus(Duration.ofDays(DAYS))
    val back = now.minus(Duration.ofDays(PROBE_DAYS))
    val root = JSONObject().put("source", "health_connect").put("app", BuildConfig.VERSION_NAME)
    val origins = JSONObject()
    val types = JSONObject()

    // Reads reach back PROBE_DAYS for the origin summaries; only records from DAYS on are kept.
    val sleep = JSONArray().apply {
      part(root, "sleep") {
        val raw = all(
          hc, SleepSessionRecord::class, back, now,
          ctx.packageName, own,
        )
        val items = readSeen(
          types, zone, origins, start,
          "sleep",
          raw,
        ) { it.startTime }
          .sortedBy { it.startTime }
        items.forEach { s ->
          val asleep = if (s.stages.isEmpty()) {
            Duration.between(s.startTime, s.endTime).toMillis()
          } else {
            s.stages.filter { it.stage !in AWAKE }
              .sumOf { Duration.between(it.startTime, it.endTime).toMillis() }
          }
          // Null here means no stage data rather than zero; minutes are truncated, whereas asleep
          // is rounded, so 90,000 ms gives asleep_min 2 but deep_min 1.
          val deep = if (s.stages.isEmpty()) null else (
            s.stages.filter { it.stage == SleepSessionRecord.STAGE_TYPE_DEEP }
              .sumOf { Duration.between(it.startTime, it.endTime).toMillis() } / 60000
            )
          val rem = if (s.stages.isEmpty()) null else (
            s.stages.filter { it.stage == SleepSessionRecord.STAGE_TYPE_REM }
              .sumOf { Duration.between(it.startTime, it.endTime).toMillis() } / 60000
            )
          put(
            JSONObject().apply {
              put("start", iso(s.startTime, s.startZoneOffset, zone))
              put("end", iso(s.endTime, s.endZoneOffset, zone))
              // Raw epoch millis of the end, kept beside the formatted time.
              put("end_ms", s.endTime.toEpochMilli())
              put("asleep_min", Math.round(asleep / 6e4))
              put("deep_min", deep ?: JSONObject.NULL)
              put("rem_min", rem ?: JSONObject.NULL)
            },
          )
        }
      }
    }
    root.put("sleep", sleep)

    val steps = JSONObject().apply {
      part(root, "steps") {
        // Keys are ISO date strings, so the sorted map emits days in calendar order.
        val byDay = sortedMapOf<String, Long>()
        for (r in readSeen(
          types, zone, origins, start,
          "steps",
          all(
            hc, StepsRecord::class, back, now,
            ctx.packageName, own,
          ),
        ) { it.startTime }) {
          // Each record counts fully toward the local day its start falls on, even if it runs past
          // midnight.
          val day = r.startTime.atZone(zone).toLocalDate().toString()
          byDay[day] = (byDay[day] ?: 0L) + r.count
        }
        byDay.forEach { k, v -> put(k, v) }
      }
    }
    root.put("steps", steps)

    val exercise = JSONArray().apply {
      part(root, "exercise") {
        val items = readSeen(
          types, zone, origins, start,
          "exercise",
          all(
            hc, ExerciseSessionRecord::class, back, now,
            ctx.packageName, own,
          ),
        ) { it.startTime }
          .sortedBy { it.startTime }
        items.forEach { e ->
          put(
            JSONObject().apply {
              put("start", iso(e.startTime, e.startZoneOffset, zone))
              // toMinutes truncates, so a 59-second session reports 0.
              put("min", Duration.between(e.startTime, e.endTime).toMinutes())
              put("type", e.exerciseType)
            },
          )
        }
      }
    }
    root.put("exercise", exercise)

    val rhr = JSONArray().apply {
      part(root, "rhr") {
        val points = readSeen(
          types, zone, origins, start,
          "rhr",
          all(
            hc, RestingHeartRateRecord::class, back, now,
            ctx.packageName, own,
          ),
        ) { it.time }
          .sortedBy { it.time }
        points.forEach { point ->
          put(
            JSONObject().apply {
              put("at", iso(point.time, point.zoneOffset, zone))
              put("bpm", point.beatsPerMinute)
            },
          )
        }
      }
    }
    root.put("rhr", rhr)

    root.put("origins", origins)

    // probe runs only for reads that exclude this package's own records.
    if (!own) {
      root.put("probe", probe(hc, back, now, zone, types))
    }

    // All four types failing is an error, not an empty read.
    root.optJSONObject("failed")?.let { failed ->
      if (failed.length() == 4) {
        // A single failure without the foreground message makes it an IllegalStateException; only
        // when all four carry it does a SecurityException follow. Four matches the four part calls
        // above.
        for (key in failed.keys().asSequence()) {
          if (!failed.getString(key).contains("must be in foreground")) {
            throw IllegalStateException("Health Connect refused every read: $failed")
          }
        }
        throw SecurityException("Health Connect reads only in the foreground: $failed")
      }
    }
    return root
  }

  /**
   * Puts a per-origin summary of [raw] under [key] in [types], keeps the records from [start] on
   * and lists their origins under [key] in [origins].
   */
  internal fun <T : Record> readSeen(
    types: JSONObject,
    zone: ZoneId,
    origins: JSONObject,
    start: Instant,
    key: String,
    raw: List<T>,
    timeOf: (T) -> Instant,
  ): List<T> {
    // The summary covers the full raw list, including records older than start.
    val summary = Cause.summary(
      raw.map { it.metadata.dataOrigin.packageName to timeOf(it) },
      zone,
    )
    types.put(key, summary)
    // A record timed exactly at start is kept, since only strictly earlier ones are dropped.
    val items = raw.filter { !timeOf(it).isBefore(start) }
    origins.put(
      key,
      JSONArray(items.map { it.metadata.dataOrigin.packageName }.distinct().sorted()),
    )
    return items
  }
}
