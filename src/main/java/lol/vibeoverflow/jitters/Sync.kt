package lol.vibeoverflow.jitters

import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The sync seam: reads the night from Health Connect on this phone and
 * POSTs it to the site under the body key this install holds.
 */
object Sync {
    const val PREFS = "jitters"
    // How often an unchanged probe answer is reported again.
    private const val PROBE_EVERY_MS = 6L * 3_600_000L

    /** The thread sending the last probe report, or null. */
    @Volatile
    var lastDiag: Thread? = null
    private val CODE = Regex("[a-z0-9]{6,12}")

    /** Shown as the status line when set; null otherwise. */
    @Volatile
    var line: String? = null

    fun code(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("code", null)

    fun clean(raw: String): String? {
        // Lowercase first, then strip, e.g. "AB-12 cd!" becomes "ab12cd" (6 chars, accepted).
        // Fewer than 6 or more than 12 survivors give null.
        val c = raw.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
        return c.takeIf { CODE.matches(it) }
    }

    fun remember(ctx: Context, code: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("code", code).apply()
    }

    private val KEY = Regex("[A-Za-z0-9_-]{16,64}")

    /** The egress-auth key this install holds for the pair, or null. */
    fun key(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("bkey", null)

    /** Store a server-issued key (recovery). Refuses anything not the
     *  base64url shape, so a malformed reply can't poison the header. */
    fun rememberKey(ctx: Context, k: String) {
        // A key failing the shape is dropped silently; key() then keeps its earlier value.
        if (KEY.matches(k)) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("bkey", k).commit()
    }

    /** The key every sync sends; minted here if this install has none yet. */
    private fun ownKey(ctx: Context): String {
        key(ctx)?.let { return it }
        val b = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // 16 random bytes give 32 lowercase hex characters, which lies inside KEY's 16 to 64 range
        // and character set, so rememberKey accepts it.
        val k = b.joinToString("") { "%02x".format(it) }
        rememberKey(ctx, k)
        return k
    }

    fun status(ctx: Context): JSONObject {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val hc = Body.status(ctx)
        val at = prefs.getLong("synced_at", 0)
        // ONE line the page can show: the override, the cause line, the
        // last error, else last-sync with a verdict from the last body.
        val cause = cause(ctx)
        // An explicit override beats the probe's cause line, which beats the last error. A
        // recorded error hides the last-sync line until a 200 clears it.
        val line = line ?: cause?.line ?: when {
            prefs.contains("last_error") -> "Last try: " + prefs.getString("last_error", "")
            at > 0 -> {
                // Whole minutes, rounded down: 150000 ms ago shows as 2.
                val ago = (System.currentTimeMillis() - at) / 60000
                val body = prefs.getString("state", null)?.let { describe(JSONObject(it)) } ?: ""
                "Synced $ago min ago. $body"
            }
            hc == HealthConnectClient.SDK_UNAVAILABLE -> "This phone has no Health Connect; Jitters needs Android 9 or newer with it."
            hc == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "Health Connect is missing or old on this phone. Get it, open it once, then come back."
            code(ctx) != null -> "Tap connect my watch: he reads your nights from Health Connect, nothing else."
            else -> ""
        }
        val s = JSONObject()
            .put("paired", code(ctx) != null)
            .put("hc", hc)
            .put("synced_at", at)
            .put("line", line)
            .put("app", BuildConfig.VERSION_NAME)
        cause?.let { s.put("button", it.button) }
        // ONE quiet line, only when background reading was refused.
        if (prefs.getString("bg", null) == "refused")
            s.put("bgline", "He syncs when you open him: reading in the background is off.")
        return s
    }

    /** What the last probe concluded, or null before the first one. */
    fun cause(ctx: Context): Cause.State? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cause", null)
            ?.let { Cause.State.from(JSONObject(it)) }

    /** Persist the verdict synchronously (commit, not apply). */
    fun store(ctx: Context, s: Cause.State?): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            // commit blocks until written, and its result is returned to the caller.
            if (s == null) remove("cause") else putString("cause", s.json().toString())
        }.commit()

    /** Whether Samsung Health is installed; false when it can't be detected. */
    fun samsung(ctx: Context): Boolean = try {
        // Any failure, not only a missing package, counts as not installed.
        ctx.packageManager.getPackageInfo(Cause.SHEALTH, 0); true
    } catch (e: Exception) { false }

    /** The honest line for an empty read: NAME the likely gap, never
     *  just "empty". Null means the read had data. */
    fun emptyHint(read: JSONObject, samsung: Boolean = true): String? {
        // steps is an object counted by its keys; sleep and exercise are arrays.
        val empty = (read.optJSONArray("sleep")?.length() ?: 0) == 0
            && (read.optJSONObject("steps")?.length() ?: 0) == 0
            && (read.optJSONArray("exercise")?.length() ?: 0) == 0
        if (!empty) return null
        return if (samsung) {
            "Health Connect has nothing from your watch yet. " +
                "In Samsung Health: settings, Health Connect, allow it to share sleep, steps and exercise; " +
                "then open Jitters again."
        } else {
            "Health Connect has nothing from your watch yet: " +
                "let your watch's app share sleep with Health Connect, then open Jitters again."
        }
    }

    /** The honest line for steps without sleep. Null when sleep came
     *  through or there were no steps either. Without an origins list
     *  for steps, the steps are taken to be Samsung's. */
    fun nightHint(read: JSONObject): String? {
        if ((read.optJSONArray("sleep")?.length() ?: 0) > 0) return null
        if ((read.optJSONObject("steps")?.length() ?: 0) == 0) return null
        // With no steps origins list, the steps count as Samsung's.
        val samsung = read.optJSONObject("origins")?.optJSONArray("steps")?.let { a ->
            (0 until a.length()).any { val o = a.getString(it); "shealth" in o || "samsung" in o }
        } ?: true
        return if (samsung) {
            "Your steps came through, but no sleep. " +
                "In Samsung Health: settings, Health Connect, allow sleep; or wear the watch in bed tonight."
        } else {
            // No Samsung origin among the steps: only the phone's own count arrived.
            "Samsung Health shares nothing yet: only the phone's own steps came through. " +
                "In Samsung Health: settings, Health Connect, turn sharing on; then open Jitters again."
        }
    }

    fun describe(s: JSONObject): String {
        // Without a night, the server's hint is shown, or a default when it is absent or empty.
        val n = s.optJSONObject("night") ?: return s.optString("hint")
            .ifEmpty { "Synced, but no night yet. Wear the watch tonight." }
        val asleep = n.optInt("asleep_min")
        val cups = s.optInt("cups")
        // Example: 425 minutes shows as "7 h 05".
        val t = "${asleep / 60} h " + "%02d".format(asleep % 60)
        return when {
            s.optBoolean("couch") && cups > 0 ->
                "Synced. Last night $t: $cups coffees, and he sits on the couch like you did."
            cups > 0 -> "Synced. Last night $t: he is on coffee $cups."
            s.optBoolean("couch") ->
                "Synced. Last night $t, rested; but no walk yesterday, so he is on the couch."
            else -> "Synced. Last night $t. He is fine, and so are you."
        }
    }

    /** Read this night and send it.
     *   - site:    where to POST
     *   - samsung: whether Samsung Health is installed
     *   - read:    the night, given whether it is a sample
     *   - given:   a body to send as is instead of reading one */
    suspend fun run(
        ctx: Context,
        sample: Boolean = false,
        given: JSONObject? = null,
        site: String = "https://jitters.example",
        samsung: () -> Boolean = { Sync.samsung(ctx) },
        read: suspend (Boolean) -> JSONObject = { Body.read(ctx, own = it) },
    ): JSONObject = withContext(Dispatchers.IO) { post(ctx, sample, given, site, read, samsung) }

    internal suspend fun post(
        ctx: Context,
        sample: Boolean,
        given: JSONObject?,
        site: String,
        read: suspend (Boolean) -> JSONObject,
        samsung: () -> Boolean = { Sync.samsung(ctx) },
    ): JSONObject {
        // Without a pairing code nothing is read or sent.
        val code = code(ctx) ?: return JSONObject().put("error", "no code")
        // A real sync waits while a sample is being sent.
        if (!sample && Mock.running)
            return JSONObject().put("error", "A sample is on its way; sync again in a minute.")
        val body = given ?: read(sample)
        // The flag rides the uploaded body itself.
        if (sample) body.put("sample", true)
        // Only real reads feed the pocket.
        if (!sample) { Pocket.keepSteps(ctx, body); Pocket.refresh(ctx) }
        // Failed reads are reported as their own diagnostic.
        body.optJSONObject("failed")?.let { diag(ctx, "read", it.toString(), site = site) }
        // The probe rides the body but is not uploaded.
        val probe = body.remove("probe") as? JSONObject
        // Samples never query the package manager, so sawSamsung is always false for them.
        val sawSamsung = !sample && samsung()
        val state = if (probe != null && !sample) Cause.of(probe, sawSamsung) else null
        val conn = (URL("$site/api/body?pid=$code").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 15_000; readTimeout = 30_000
            setRequestProperty("content-type", "application/json")
            setRequestProperty("x-body-key", ownKey(ctx))
            doOutput = true
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val responseCode = conn.responseCode
        // errorStream can be null, and orEmpty turns that into "", which JSONObject rejects. So a
        // bodyless or non-JSON reply becomes the "the site answered N" error below.
        val txt = (if (responseCode < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
        val out = try {
            JSONObject(txt)
        } catch (e: Exception) {
            JSONObject().put("error", "the site answered $responseCode")
        }
        // A successful POST does not mean a night landed: the line comes
        // from what was read, with the probe's cause line first.
        if (!sample) {
            // Precedence: the probe's cause line wins, then the empty-read hint, then the
            // steps-without-sleep hint. With no probe, Samsung is assumed for the empty hint.
            val line = state?.line
                ?: emptyHint(body, sawSamsung || probe == null)
                ?: if (!sawSamsung && probe != null) null else nightHint(body)
            line?.let {
                out.put("hint", it)
                // An error reply takes the hint as its error, so last_error and the status line
                // show the likely gap instead of a bare failure.
                if (out.has("error")) out.put("error", it)
                // Only a hint the probe did not explain is reported, trimmed to its first
                // sentence.
                if (state == null) diag(ctx, "empty", it.substringBefore('.'), site = site)
            }
        }
        if (probe != null && !sample) probed(ctx, probe, state, site)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            // Only 200 counts as synced; any other code is kept as last_error, with the site's
            // error text when it gave one.
            if (responseCode == 200) putLong("synced_at", System.currentTimeMillis()).putString("state", out.toString()).remove("last_error")
            else putString("last_error", out.optString("error", "the site answered $responseCode"))
        }.apply()
        return out
    }

    /** Store the probe's verdict and report the probe when its answer
     *  changed or the last report is older than PROBE_EVERY_MS. */
    private fun probed(ctx: Context, probe: JSONObject, state: Cause.State?, site: String) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val k = state?.key
            ?: if ((probe.optJSONObject("types")?.optJSONObject("sleep")?.optInt("n") ?: 0) > 0) "night" else "no-night"
        // The signature is the verdict plus the whole answer.
        val sig = k + probe
        val now = System.currentTimeMillis()
        // A null verdict removes the stored cause, so status falls back to the other lines.
        store(ctx, state)
        val edit = prefs.edit().putString("bg", probe.optString("background"))
        // probe_at defaults to 0, so the first probe is always reported.
        if (sig != prefs.getString("probe_sig", null) || now - prefs.getLong("probe_at", 0) > PROBE_EVERY_MS) {
            // diag writes stage and error into extra, so it gets a fresh copy and the caller's
            // probe stays untouched.
            lastDiag = diag(ctx, "probe", k, JSONObject(probe.toString()), site)
            edit.putString("probe_sig", sig).putLong("probe_at", now)
        }
        edit.commit()
    }

    fun diag(
        ctx: Context,
        stage: String,
        error: String,
        extra: JSONObject = JSONObject(),
        site: String = "https://jitters.example",
    ): Thread? {
        // Unpaired installs send no diagnostics and get no thread back.
        val code = code(ctx) ?: return null
        val t = Thread {
            try {
                val o = extra.put("stage", stage).put("error", error)
                    .put("app", BuildConfig.VERSION_NAME)
                    .put("android", Build.VERSION.SDK_INT)
                    .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    .put("hc_status", Body.status(ctx))
                val conn = (URL("$site/api/body/diag?pid=$code").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 15_000; readTimeout = 15_000
                    setRequestProperty("content-type", "application/json"); doOutput = true
                }
                conn.outputStream.use { it.write(o.toString().toByteArray()) }
                // Reading the code makes the request go out and waits for the answer, which is
                // then ignored and its connection closed.
                try { conn.responseCode } finally { conn.disconnect() }
            } catch (e: Throwable) { /* the diagnostic must never crash the app */ }
        }
        t.start()
        return t
    }

    /** Background sync every 15 minutes while a network is connected. */
    fun schedule(ctx: Context) {
        // 15 minutes is the shortest period WorkManager allows. UPDATE keeps one "sync" schedule
        // across calls.
        val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.UPDATE, req)
    }
}
