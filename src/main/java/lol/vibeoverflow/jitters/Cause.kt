package lol.vibeoverflow.jitters

import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

// Tells the user why health data such as sleep is missing, and what to tap to fix it.

object Cause {

    const val SHEALTH = "com.sec.android.app.shealth"

    /** what one type looked like: its count, its distinct origins and, when there is any, the newest and oldest day */
    fun summary(seen: List<Pair<String, Instant>>, zone: ZoneId): JSONObject =
        JSONObject()
            .put("n", seen.size)
            .put("origins", JSONArray(seen.map { it.first }.distinct().sorted()))
            .also { j ->
                if (seen.isNotEmpty()) {
                    // Days are taken in the given zone, so one instant may fall on different dates
                    // in different zones.
                    j.put("newest", seen.maxOf { it.second }.atZone(zone).toLocalDate().toString())
                    j.put("oldest", seen.minOf { it.second }.atZone(zone).toLocalDate().toString())
                }
            }

    /** the permissions this install does not hold, by short name, sorted */
    fun missing(granted: Set<String>): List<String> =
        (Body.PERMISSIONS - granted).map { it.substringAfterLast('.') }.sorted()

    /**
     * What to tell the user, and the button that helps.
     */
    data class State(val key: String, val line: String, val button: String, val action: String) {
        fun json(): JSONObject = JSONObject()
            .put("key", key).put("line", line).put("button", button).put("action", action)
        companion object {
            fun from(o: JSONObject?): State? = o?.let {
                State(it.optString("key"), it.optString("line"), it.optString("button"), it.optString("action"))
            }
        }
    }

    /**
     * Turn the [probe] into a [State], or null when we have nothing to say.
     */
    fun of(probe: JSONObject, samsung: Boolean): State? {

        val missing = probe.optJSONArray("missing")
            ?.let { j -> (0 until j.length()).map { j.getString(it) } }
            ?: emptyList()

        // A missing permission outranks every other cause and is reported even when the data looks
        // fine.
        if (missing.isNotEmpty()) {
            // Any missing sleep permission gives just "your sleep". Otherwise every missing name
            // is listed, so READ_HEART_RATE and READ_STEPS read "heart rate and steps".
            val what = if ("READ_SLEEP" in missing) "your sleep"
            else missing.joinToString(" and ") {
                it.removePrefix("READ_").lowercase().replace('_', ' ')
            }
            return State("permission",
                "Health Connect does not let him read $what yet. Tap below and allow it.",
                "Allow in Health Connect", "ask")
        }

        // A probe without types gives nothing to say.
        val types = probe.optJSONObject("types") ?: return null
        val sleep = types.optJSONObject("sleep")
        // Only missing sleep on a Samsung device is explained. Any sleep record, or another maker,
        // gives null.
        if ((sleep?.optInt("n") ?: 0) > 0 || !samsung) return null   // sleep arrives, or not a Samsung device: nothing to explain

        // does Samsung Health show up as the origin of any type at all?
        val someone = types.keys().asSequence().any { t ->
            originsFor(types, t).any { it == SHEALTH }
        }

        // If no type names SHEALTH as an origin, Samsung Health writes nothing at all. Otherwise
        // it writes something, but not sleep.
        return if (!someone)
            State("no-samsung-health",
                "Samsung Health is not passing anything on. Tap below, then App permissions, Samsung Health, Allow all.",
                "Open Health Connect", "hc")
        else
            State("no-sleep",
                "Samsung Health passes on steps but not sleep: turn Sleep on in Samsung Health, Health Connect. If it is on, wear the watch tonight: only new nights pass on.",
                "Open Samsung Health", "shealth")
    }

    private fun originsFor(types: JSONObject, t: String): List<String> =
        types.optJSONObject(t)?.optJSONArray("origins")
            ?.let { j -> (0 until j.length()).map { j.getString(it) } }
            ?: emptyList()
}
