// The start: runs the app under Robolectric with the stand-ins and prints what the page would see.
// Not part of the test run: mvn -B test -Dtest=Start [-Dlink=jitters://pair?code=abc123]
package lol.vibeoverflow.jitters.stubs

import lol.vibeoverflow.jitters.Sync
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Host.launch(System.getProperty("link")?.ifEmpty { null }).get()
        println("Jitters loaded ${shadowOf(Host.web(activity)).lastLoadedUrl}")
        println("Jitters.status() = ${Sync.status(activity)}")
    }
}
