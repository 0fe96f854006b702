// Stand-in for the phone's part in starting the app, under Robolectric: the site's stand-in running,
// androidx.startup's InitializationProvider created as the system creates the manifest's providers in a
// new process, then MainActivity launched, with a link when one is given, and its posted work run.
package lol.vibeoverflow.jitters.stubs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import lol.vibeoverflow.jitters.MainActivity
import lol.vibeoverflow.jitters.Mock
import lol.vibeoverflow.jitters.Sync
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Host {
    fun launch(link: String? = null): ActivityController<MainActivity> {
        Site.start()
        // A new process has run no initializer and holds no WorkManager yet.
        for ((type, name) in listOf(AppInitializer::class.java to "sInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance"))
            // Only these three statics are cleared. Other static state in the app's objects
            // carries over between launches unless newPhone resets it.
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "lol.vibeoverflow.jitters.androidx-startup")
        val intent = Intent(Intent.ACTION_MAIN).setClassName("lol.vibeoverflow.jitters", MainActivity::class.java.name)
        link?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /** The screen's root: the face, then the page once it is built. */
    fun root(a: MainActivity) = (a.findViewById<FrameLayout>(android.R.id.content)!!).getChildAt(0) as FrameLayout

    fun web(a: MainActivity) = root(a).getChildAt(1) as WebView

    /** What the page calls as window.Jitters. */
    fun bridge(a: MainActivity) = shadowOf(web(a)).getJavascriptInterface("Jitters") as MainActivity.Bridge

    /** Runs what the main thread has been posted. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread until [done], while the app's background work goes on; ten seconds at most. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // The main looper runs only when idled, unlike on a phone, so each pass runs whatever
            // the app's background work has posted since the last one.
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** A new phone: nothing in Health Connect, nothing at the site, no state left in the app's objects. */
    fun newPhone() {
        HealthConnectShadow.reset()
        Site.reset()
        Sync.line = null
        Mock.running = false
    }
}
