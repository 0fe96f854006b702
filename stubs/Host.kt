// Stand-in for the phone's part in starting the app, under Robolectric: the site's stand-in running,
// androidx.startup's InitializationProvider created as the system creates the manifest's providers in a
// new process, then MainActivity launched, with a link when one is given, and its posted work run.
package lol.vibeoverflow.jitters.stubs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import lol.vibeoverflow.jitters.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Host {
    fun launch(link: String? = null): ActivityController<MainActivity> {
        Site.start()
        // A new process holds no WorkManager yet.
        for (name in listOf("sDefaultInstance", "sDelegatedInstance"))
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "lol.vibeoverflow.jitters.androidx-startup")
        val intent = Intent(Intent.ACTION_MAIN).setClassName("lol.vibeoverflow.jitters", MainActivity::class.java.name)
        link?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /** The screen's root: the face, then the page once it is built. */
    fun root(a: MainActivity) = (a.findViewById<FrameLayout>(android.R.id.content)!!).getChildAt(0) as FrameLayout

    fun web(a: MainActivity) = root(a).getChildAt(1) as WebView

    /** Runs what the main thread has been posted. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
