/*
 * Covers MainActivity's shell: a face image laid under the WebView, the WebViewClient's handling
 * of load errors and outside links, pairing and pin deep links, back navigation, and the bridge
 * verbs pid, pin, open and status. The tests build their own WebResourceRequest and
 * WebResourceError objects and call the client directly, as WebView would. Pair codes are cleaned
 * before they are stored, and only valid keys replace the stored one. The page gets the code by
 * JavaScript once onPageFinished has run.
 */
package lol.vibeoverflow.jitters

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import lol.vibeoverflow.jitters.stubs.Host
import lol.vibeoverflow.jitters.stubs.Site
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun newPhone() = Host.newPhone()

    /**
     * A minimal GET request; main chooses between a main-frame load and a subresource load.
     */
    private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host-lookup failure, which is what the WebView reports when there is no connection.
     */
    private val unreachable = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun status(a: MainActivity) = JSONObject(Host.bridge(a).status())

    /**
     * Each call takes the next started activity off the queue, so it returns null when nothing new
     * was opened.
     */
    private fun opened() = shadowOf(app).nextStartedActivity

    @Test
    fun opensWithTheFaceThenThePage() {
        val controller = Host.launch()
        // The face is the first child and the WebView the second, so the page is drawn over the
        // face.
        val root = Host.root(controller.get())
        val face = root.getChildAt(0) as ImageView
        assertEquals(R.drawable.jitters_face, shadowOf(face.drawable).createdFromResId)
        val web = root.getChildAt(1) as WebView
        assertEquals("https://kittenpage.example/pet.html?app=1", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("Jitters") is MainActivity.Bridge)
        // The user agent ends with the app's version, 14, which is the same "app" value that
        // status reports.
        assertTrue(web.settings.userAgentString.endsWith(" JittersApp/14"))
    }

    @Test
    fun offlinePageAndLinks() {
        val web = Host.web(Host.launch().get())
        val client = shadowOf(web).webViewClient
        // A failed subresource leaves the page alone; only a main-frame error loads the offline
        // page.
        client.onReceivedError(web, request("https://kittenpage.example/img.png", main = false), unreachable)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        client.onReceivedError(web, request("https://kittenpage.example/pet.html?app=1"), unreachable)
        val offline = shadowOf(web).lastLoadDataWithBaseURL
        // The offline HTML is loaded with the site's base URL, so its relative links still resolve
        // against the site.
        assertEquals("https://kittenpage.example", offline.baseUrl)
        assertEquals(MainActivity.OFFLINE, offline.data)

        // A same-site link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://kittenpage.example/shop")))
        assertNull(opened())
        // An outside link returns true and is handed to an ACTION_VIEW activity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/a")))
        assertEquals(Uri.parse("https://example.org/a"), opened().data)
        // Where no app opens it, the link stays inside.
        shadowOf(app).checkActivities(true)
        // With no activity to take the link, the override returns false.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/b")))
    }

    @Test
    fun pairingLinkRemembersTheCodeAndHandsItToThePage() {
        val key = "k".repeat(20)
        // The code "AB-12cd!" is stored as "ab12cd": it is lower-cased and its non-alphanumeric
        // characters are dropped.
        val controller = Host.launch("jitters://pair?code=AB-12cd!&key=$key")
        val a = controller.get()
        assertEquals("ab12cd", Sync.code(a))
        assertEquals(key, Sync.key(a))
        val web = Host.web(a)
        // The page is not loaded yet: the code waits for onPageFinished.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        shadowOf(web).webViewClient.onPageFinished(web, "https://kittenpage.example/pet.html?app=1")
        // Once the page has finished loading, the stored pairing is pushed in by JavaScript that
        // uses localStorage.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("localStorage.getItem('bkey')"))

        // With the page loaded, a new link goes to the page at once.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("jitters://pair?code=xy98zw76&key=bad key")))
        assertEquals("xy98zw76", Sync.code(a))
        assertEquals(key, Sync.key(a))
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.contains("localStorage.setItem('pid',\"xy98zw76\")") && js.contains("localStorage.setItem('bkey',\"$key\")"))
        // After writing the values, the script reloads the pet page with location.replace.
        assertTrue(js.endsWith("location.replace('/pet.html?app=1')"))

        // Codes that clean to under 6 or over 12 characters are not stored.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("jitters://pair?code=ab-12")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("jitters://pair?code=abcdefghijklm")))
        assertEquals("xy98zw76", Sync.code(a))
    }

    @Test
    fun pinLinkAndPinVerb() {
        val widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app))
        widgets.setRequestPinAppWidgetSupported(true)
        // The launcher takes the request: nothing to say.
        val a = Host.launch("jitters://pin").get()
        assertEquals("", status(a).getString("line"))

        // Without launcher support, the pin verb tells the user how to add the widget by hand.
        widgets.setRequestPinAppWidgetSupported(false)
        Host.bridge(a).pin()
        // idle runs the posted work before status is read.
        Host.idle()
        assertEquals("Long-press your home screen, tap Widgets, find Jitters.", status(a).getString("line"))
    }

    @Test
    fun pageTellsItsPairCodeThenTheQuietSyncRuns() {
        Records.grantAll()
        Records.samsungNight()
        val a = Host.launch().get()
        val bridge = Host.bridge(a)
        // "no" is too short to be a code, so nothing is stored and no sync starts.
        bridge.pid("no")
        assertNull(Sync.code(a))
        // A new valid code is cleaned to "petcode1" and starts a sync that the page does not wait
        // on.
        bridge.pid("Pet-Code-1")
        assertEquals("petcode1", Sync.code(a))
        Host.await { Sync.line?.startsWith("Synced.") == true }
        // The same code again changes nothing.
        assertEquals(1, Site.bodies.getValue("petcode1").size)
        // Setting the same code again sends nothing, and the last line stays.
        bridge.pid("petcode1")
        Host.idle()
        assertTrue(Sync.line!!.startsWith("Synced."))
    }

    @Test
    fun statusAsThePageReadsIt() {
        val a = Host.launch().get()
        var s = status(a)
        assertFalse(s.getBoolean("paired"))
        assertEquals(3, s.getInt("hc"))
        assertEquals("", s.getString("line"))
        // The app version given to the page matches the user-agent suffix.
        assertEquals("14", s.getString("app"))
        // "button" and "bgline" appear only once a cause or a background state has been recorded.
        assertFalse(s.has("button") || s.has("bgline"))

        Sync.remember(a, "abc123")
        // Paired but never synced, the line tells the user to connect.
        assertEquals("Tap connect my watch: he reads your nights from Health Connect, nothing else.", status(a).getString("line"))
        // 150,000 ms is 2.5 minutes and is shown as "2 min"; "bg" set to "refused" adds the
        // background line.
        a.getSharedPreferences("jitters", 0).edit().putLong("synced_at", System.currentTimeMillis() - 150_000)
            .putString("state", JSONObject().put("hint", "No night.").toString()).putString("bg", "refused").commit()
        s = status(a)
        assertTrue(s.getBoolean("paired"))
        assertEquals("Synced 2 min ago. No night.", s.getString("line"))
        assertEquals("He syncs when you open him: reading in the background is off.", s.getString("bgline"))

        // A stored last_error replaces the synced line and is prefixed with "Last try: ".
        a.getSharedPreferences("jitters", 0).edit().putString("last_error", "the site answered 500").commit()
        assertEquals("Last try: the site answered 500", status(a).getString("line"))
    }

    @Test
    fun openVerbOpensOutsideOrSaysNoAppDoes() {
        val a = Host.launch().get()
        val bridge = Host.bridge(a)
        bridge.open("https://example.org/help")
        assertEquals(Intent.ACTION_VIEW, opened().action)
        // After this, a start that no activity resolves fails, and open reports it in the line.
        shadowOf(app).checkActivities(true)
        bridge.open("nope://x")
        Host.idle()
        assertEquals("No app on this phone opens that link.", status(a).getString("line"))
    }

    @Test
    @Suppress("DEPRECATION")
    fun backWalksThePagesHistoryFirst() {
        val controller = Host.launch()
        val web = Host.web(controller.get())
        // Two history entries let the WebView go back once.
        shadowOf(web).pushEntryToHistory("https://kittenpage.example/pet.html?app=1")
        shadowOf(web).pushEntryToHistory("https://kittenpage.example/shop")
        // The first back goes back in the page's history and leaves the activity open.
        controller.get().onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(controller.get().isFinishing)
        // With no history left, back finishes the activity.
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }
}
