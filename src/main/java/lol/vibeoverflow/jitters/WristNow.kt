package lol.vibeoverflow.jitters

/** The instant the watch reads; `null` fields are readings that aren't available. */
data class WristNow(
    val heartBpm: Int?,
    val baselineBpm: Int?,
    val stepsToday: Int,
    val minuteOfDay: Int,
    val ambient: Boolean,
    val charging: Boolean,
)
