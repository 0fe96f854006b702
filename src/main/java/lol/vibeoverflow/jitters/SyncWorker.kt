package lol.vibeoverflow.jitters

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.util.concurrent.CancellationException

/** Background sync; runs only when the background health permission is held. */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Having nothing to sync counts as success, so WorkManager does not retry.
        if (Sync.code(applicationContext) == null || !Body.available(applicationContext)) return Result.success()
        return outcome({ Body.granted(applicationContext) }) { Sync.run(applicationContext) }
    }

    /**
     * Everything but cancellation is absorbed: I/O failures ask for a retry, a security failure
     * ends quietly, and anything else is reported through [diag] before ending successfully.
     */
    internal suspend fun outcome(granted: (suspend () -> Set<String>)? = null, diag: (String) -> Unit = { Sync.diag(applicationContext, "background", it) }, run: suspend () -> Unit): Result = try {
        if (granted != null) {
            val held = granted()
            if (Body.BACKGROUND !in held) {
                // Record the refusal, unless the API is already known to be unavailable.
                val prefs = applicationContext.getSharedPreferences(Sync.PREFS, Context.MODE_PRIVATE)
                if (prefs.getString("bg", null) != "unavailable")
                    // commit writes synchronously, so "refused" is stored before the result is
                    // returned.
                    prefs.edit().putString("bg", "refused").commit()
                return Result.success()
            }
        }
        run()
        Result.success()
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the worker instead of falling into the Throwable branch
        // below.
        throw e
    } catch (e: IOException) {
        // Transient I/O errors retry under WorkManager's backoff.
        Result.retry()
    } catch (e: SecurityException) {
        Result.success()
    } catch (t: Throwable) {
        diag("${t.javaClass.simpleName}: ${t.message}")
        Result.success()
    }
}
