package lol.vibeoverflow.jitters

/**
 * The wrist says what's happening now; Jitters pick an expression for it.
 *
 * This is a pure function of a snapshot of the wrist, so it can be
 * tested and reasoned about on its own.
 *
 * Precedence (first match wins):
 *   EATING  – charging
 *   SLEEPY  – ambient mode
 *   JITTERY – heart rate clearly above your own baseline
 *   SLEEPY  – between bedtime and wake-up
 *   BOUNCY  – a real step count today
 *   CALM    – otherwise
 */
enum class Mood {
    CALM, BOUNCY, JITTERY, SLEEPY, EATING;

    companion object {
        /** The resting band (bpm) used before a baseline exists; above it is "racing". */
        const val RESTING_BAND_TOP = 100

        /** How many bpm above your own resting baseline counts as elevated. */
        const val OVER_BASELINE = 20

        /** Steps today at which a day counts as "bouncy". */
        const val BOUNCY_STEPS = 6000

        /** Bedtime (23:00) and wake-up (07:00), as minute-of-day. */
        const val BEDTIME_MINUTE = 23 * 60
        const val WAKE_MINUTE = 7 * 60

        /** Pick the mood to show for a snapshot of the wrist. */
        fun of(now: WristNow): Mood = when {
            now.charging -> EATING
            // Ambient mode outranks a racing heart rate; only charging outranks ambient.
            now.ambient -> SLEEPY
            // Checked before the night window, so an elevated heart rate at night still shows
            // JITTERY.
            racing(now) -> JITTERY
            // The window wraps midnight, hence OR: 23:00 counts, 07:00 does not.
            now.minuteOfDay >= BEDTIME_MINUTE || now.minuteOfDay < WAKE_MINUTE -> SLEEPY
            // The generated sample's step counts clear this on all but the last two days.
            now.stepsToday >= BOUNCY_STEPS -> BOUNCY
            else -> CALM
        }

        /**
         * The wrist heart rate, read against your own baseline.
         * Without a baseline the generic band ([RESTING_BAND_TOP]) applies;
         * with one, a reading more than [OVER_BASELINE] bpm above it counts
         * as elevated.
         */
        private fun racing(now: WristNow): Boolean {
            // No reading never counts as racing.
            val bpm = now.heartBpm ?: return false
            // Baseline 60 gives a floor of 80, so 81 races and 80 does not; a baseline above 80
            // sets a floor over 100.
            val floor = now.baselineBpm?.let { it + OVER_BASELINE } ?: RESTING_BAND_TOP
            return bpm > floor
        }
    }
}
