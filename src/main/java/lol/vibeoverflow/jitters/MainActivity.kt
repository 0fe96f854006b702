/*
 * Shows the pet site in a full-screen WebView laid over a native placeholder face, and links it to
 * Health Connect syncing, phone pairing and widget pinning. The page calls in through the Bridge
 * object, exposed to script as window.Jitters. The activity answers by setting Sync.line and then
 * calling window.jxApp through tellPage. A pair code from a deep link is stored, then either
 * pushed into an already loaded page or held in pendingCode until onPageFinished. Both permission
 * launchers are fields, so they are registered before the activity starts, as the result API
 * requires.
 */
package lol.vibeoverflow.jitters

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One screen: the site in a WebView, plus the bridge that lets the page
 * reach Health Connect, pair with this phone and pin the widget, and an
 * offline page of our own when the site cannot be reached.
 */
class MainActivity : ComponentActivity() {

    /**
     * Created only by makeWeb, two posts after onCreate. Code that can run earlier (Back,
     * tellPage, takeCode) checks ::web.isInitialized before touching it.
     */
    private lateinit var web: WebView
    /**
     * A cleaned pair code that arrived before any page loaded. onPageFinished sets it to null
     * before calling adoptCode, so the reload that adoptCode starts finishes with nothing pending
     * and does not adopt the code a second time.
     */
    private var pendingCode: String? = null
    private lateinit var root: FrameLayout

    // Health Connect's own permission sheet. On return: sync if nothing is
    // missing, otherwise say so and report which ones were not granted.
    private val ask = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        lifecycleScope.launch {
            // If Body.granted throws, the held set is treated as empty, and the callback still
            // reports the gap instead of failing.
            val held = runCatching { Body.granted(this@MainActivity) }.getOrDefault(emptySet())
            // Body.missing gets both the sheet's answer and the set held now, so nothing is
            // counted from the sheet alone.
            val missing = Body.missing(granted, held)
            if (missing.isEmpty()) {
                Sync.schedule(this@MainActivity)
                syncNow()
            } else {
                Sync.line =
                    "He needs sleep, steps, exercise and heart rate to live your day. " +
                        "Tap connect again and allow them."
                // Only the text after the last dot of each permission is logged, so
                // android.permission.health.READ_STEPS becomes READ_STEPS.
                Sync.diag(this@MainActivity, "permission", "not granted: ${missing.joinToString { it.substringAfterLast('.') }}")
                tellPage()
            }
        }
    }

    // The sample also needs write access; without it the sample is sent
    // straight to the page, with the reason attached.
    private val askSample = registerForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        sampleNow(
            if (granted.containsAll(Mock.WRITE + Body.PERMISSIONS)) null
            else "Health Connect did not allow the sample's write (" +
                (Mock.WRITE + Body.PERMISSIONS - granted).size + " missing)"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A native face on the app's dark background, shown while the
        // WebView is not there yet.
        root = FrameLayout(this).apply { setBackgroundColor(Color.rgb(14, 11, 20)) }
        // Converts 160 dp to pixels. At a density of 2.75 the face is 440 px square.
        val size = (160 * resources.displayMetrics.density).toInt()
        root.addView(
            ImageView(this).apply { setImageResource(R.drawable.jitters_face) },
            FrameLayout.LayoutParams(size, size, Gravity.CENTER)
        )
        setContentView(root)
        // The WebView does not exist yet, so a code on the launch intent always goes to
        // pendingCode here.
        takeCode(intent)
        // Deferred past the first frames, so the face is already on screen
        // before the WebView is built.
        root.post {
            // The inner post is queued only when the outer one runs, so it waits behind everything
            // queued in between.
            root.post { makeWeb() }
        }
    }

    private fun makeWeb() {
        // A transparent background lets the face beneath in the FrameLayout show until the page
        // paints over it.
        web = WebView(this).apply { setBackgroundColor(Color.TRANSPARENT) }
        web.settings.apply {
            javaScriptEnabled = true
            // Needed because pairing state lives in localStorage and sessionStorage, which
            // adoptCode and shareKey read and write.
            domStorageEnabled = true
            // So the site can tell it is running inside the app.
            userAgentString += " JittersApp/${BuildConfig.VERSION_NAME}"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Methods marked @JavascriptInterface run on a WebView background thread, not the UI
        // thread. That is why the bridge verbs that touch views go through runOnUiThread.
        web.addJavascriptInterface(Bridge(), "Jitters")
        web.webViewClient = object : WebViewClient() {
            // The site's own links stay inside; anything else goes to
            // whichever app opens it, if there is one.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Only the host is compared, so any path or scheme on the site's host stays
                // inside. Returning false lets the WebView load the URL itself.
                return if (request.url.host == Uri.parse("https://kittenpage.example").host) false
                else {
                    // When no app can open an outside link, false is returned and the WebView
                    // loads it in place.
                    try { startActivity(Intent(Intent.ACTION_VIEW, request.url)); true } catch (_: ActivityNotFoundException) { false }
                }
            }

            // Our own offline page instead of the browser's error page.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures swap in the offline page; failed images or scripts are
                // left alone. The site's origin is the base URL, so the offline button's relative
                // /pet.html?app=1 resolves back to the site.
                if (request.isForMainFrame) view.loadDataWithBaseURL("https://kittenpage.example", OFFLINE, "text/html", "utf-8", null)
            }

            // This also fires for the offline page and after adoptCode's reload, so shareKey runs
            // after every finished load.
            override fun onPageFinished(view: WebView, url: String) {
                // The code is cleared before adoptCode runs, so the reload adoptCode starts finds
                // nothing pending.
                pendingCode?.let { code -> pendingCode = null; adoptCode(code) }
                shareKey()
            }
        }
        root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        web.loadUrl("https://kittenpage.example/pet.html?app=1")
    }

    override fun onResume() {
        super.onResume()
        // Every return to the app re-checks permissions quietly, then Pocket.refresh runs.
        syncIfAllowed()
        Pocket.refresh(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeCode(intent)
    }

    // The WebView's history is walked before Back leaves the app.
    @Deprecated("the WebView's history is the app's back")
    override fun onBackPressed() {
        // Back is passed on when the WebView is not built yet or has no history.
        if (::web.isInitialized && web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    private fun takeCode(intent: Intent?) {
        // A "pin" link asks for the widget on the home screen.
        if (intent?.data?.host == "pin") {
            pinWidget()
            return
        }
        // If Sync.clean returns null, nothing is stored. The key parameter is read only when a
        // usable code came with it.
        intent?.data?.getQueryParameter("code")?.let(Sync::clean)?.let { code ->
            Sync.remember(this, code)
            intent.data?.getQueryParameter("key")?.let { Sync.rememberKey(this, it) }
            // A loaded page takes it now; otherwise it waits for onPageFinished.
            if (::web.isInitialized && web.url != null) adoptCode(code) else pendingCode = code
        }
    }

    // Puts the pair-code, and the key if the phone has one, into the
    // page's storage, then reloads the page with them.
    private fun adoptCode(code: String) {
        // JSONObject.quote yields a quoted, escaped string literal, so quotes or backslashes in
        // the key stay inside it. With no key, this adds nothing and only pid is set.
        val key = Sync.key(this)?.let { "localStorage.setItem('bkey',${JSONObject.quote(it)});" } ?: ""
        // The storage calls sit in try/catch so a storage error still reaches location.replace.
        // That reload adds no history entry, so Back does not return to the page as it was before
        // pairing.
        web.evaluateJavascript(
            "try{localStorage.setItem('pid',${JSONObject.quote(code)});$key" +
                "sessionStorage.removeItem('jx-adopt')}catch(e){};" +
                "location.replace('/pet.html?app=1')", null
        )
    }

    // The page's stored key wins; if it has none it is given the phone's.
    // Whatever the page ends up with is remembered on the phone.
    private fun shareKey() {
        // mine is either a quoted literal or the bare word null. With null, the page's test
        // if(!k&&null) is false and the page keeps what it has.
        val mine = Sync.key(this)?.let { JSONObject.quote(it) } ?: "null"
        web.evaluateJavascript(
            "(function(){try{var k=localStorage.getItem('bkey');" +
                "if(!k&&$mine){k=$mine;localStorage.setItem('bkey',k)}" +
                "return k||''}catch(e){return ''}})()"
        ) { it?.trim('"')?.let { key -> Sync.rememberKey(this, key) } }
    }

    // Quiet upkeep on every resume: with everything granted, clear a
    // recorded permission cause and sync; otherwise record what is missing.
    private fun syncIfAllowed() {
        // Without a stored code, or without Health Connect, there is nothing to check, so this
        // returns without telling the page anything.
        if (Sync.code(this) == null || !Body.available(this)) return
        lifecycleScope.launch {
            try {
                val missing = Cause.missing(Body.granted(this@MainActivity))
                if (missing.isEmpty()) {
                    // Only a cause keyed "permission" is cleared once everything is held; other
                    // recorded causes stay.
                    if (Sync.cause(this@MainActivity)?.key == "permission") Sync.store(this@MainActivity, null)
                    Sync.schedule(this@MainActivity)
                    syncNow()
                } else {
                    // Never asked and never synced: say nothing until the
                    // first tap does.
                    val untouched = getSharedPreferences(Sync.PREFS, MODE_PRIVATE).run {
                        // "asked" is written by onConnect before the first sheet opens; a
                        // synced_at above zero means a sync was recorded.
                        !contains("asked") && getLong("synced_at", 0) <= 0L
                    }
                    if (untouched) return@launch
                    // The missing permissions are stored as a cause built from {"missing":[...]},
                    // and Sync.line is cleared before the page is told.
                    Sync.store(this@MainActivity, Cause.of(JSONObject().put("missing", JSONArray(missing)), true))
                    Sync.line = null
                    tellPage()
                }
            } catch (e: Throwable) {
                // Any failure here is only logged. Resume carries on and the page is not told.
                Sync.diag(this@MainActivity, "granted", "${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    // Opens the screen the recorded cause points to: Health Connect's
    // settings, or Samsung Health. False when there is none to open.
    private fun act(): Boolean {
        val cause = Sync.cause(this)
        // An unknown action, or a package with no launch intent (getLaunchIntentForPackage returns
        // null), ends in false.
        val intent = when (cause?.action) {
            "hc" -> Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
            "shealth" -> packageManager.getLaunchIntentForPackage(Cause.SHEALTH)
            else -> return false
        } ?: return false
        return try { startActivity(intent); true } catch (_: ActivityNotFoundException) {
            Sync.diag(this, "act", "no activity for ${intent.action} ${intent.`package`}")
            false
        }
    }

    // Without Health Connect, opens its store page. With it, opens the
    // screen a recorded cause points to, or else asks for the permissions.
    private fun onConnect() {
        // Every later step needs the pair code, so without it the page is told to reload, and
        // nothing opens.
        if (Sync.code(this) == null) {
            Sync.line = "The page has not told the phone who you are yet; reload him and tap again."
            tellPage()
            return
        }
        // The page is told first, so its status updates even if no store app can open the market
        // link.
        if (!Body.available(this)) {
            tellPage()
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding")
                    )
                )
            } catch (_: ActivityNotFoundException) {}
            return
        }
        // A recorded cause with a screen that opens takes precedence over asking for permissions
        // again.
        if (act()) return
        // Written before the sheet opens, so from now on syncIfAllowed reports missing permissions
        // instead of staying quiet, even if the sheet fails.
        getSharedPreferences(Sync.PREFS, MODE_PRIVATE).edit().putBoolean("asked", true).apply()
        lifecycleScope.launch {
            // Asks for Body.PERMISSIONS plus whatever Body.background returns for this phone.
            try { ask.launch(Body.PERMISSIONS + Body.background(this@MainActivity)) }
            catch (e: Throwable) {
                Sync.line = "Health Connect would not open: ${e.javaClass.simpleName}. We got the report."
                Sync.diag(this@MainActivity, "ask", "${e.javaClass.simpleName}: ${e.message}")
                tellPage()
            }
        }
    }

    /**
     * Sync.line is set and sent before the coroutine starts, so the page shows progress at once.
     * tellPage(synced = true) runs after every outcome.
     */
    fun syncNow() {
        Sync.line = "He is reading your night…"
        tellPage()
        lifecycleScope.launch {
            try {
                val result = Sync.run(this@MainActivity)
                // An "error" key in the result is shown as the line and also logged under "site".
                Sync.line = if (result.has("error")) result.getString("error") else Sync.describe(result)
                // A sync can fail without throwing; its reason is reported too.
                if (result.has("error")) {
                    Sync.diag(this@MainActivity, "site", result.getString("error"))
                }
            } catch (e: IOException) {
                // A lost connection only changes the line; it is not logged, unlike the other
                // failures.
                Sync.line = "No connection to his page. Try again on Wi-Fi."
            } catch (e: SecurityException) {
                Sync.line = "Health Connect did not let him read. Tap connect again."
                Sync.diag(this@MainActivity, "read", "SecurityException: ${e.message}")
            } catch (e: Throwable) {
                Sync.line = "Something broke: ${e.javaClass.simpleName}: ${e.message}. We got the report and are on it."
                Sync.diag(this@MainActivity, "sync", "${e.javaClass.simpleName}: ${e.message}")
            }
            tellPage(synced = true)
        }
    }

    // The sample button: a sample fortnight written into Health Connect and
    // read back like a real night, asking for write access first if needed.
    private fun onSample() {
        if (Sync.code(this) == null) {
            Sync.line = "The page has not told the phone who you are yet; reload him and tap again."
            tellPage()
            return
        }
        if (!Body.available(this)) {
            sampleNow("this phone has no Health Connect")
            return
        }
        lifecycleScope.launch {
            try {
                // The sample needs both write and read permissions. If any is missing, askSample's
                // sheet opens and its callback makes the choice.
                if (Body.granted(this@MainActivity).containsAll(Mock.WRITE + Body.PERMISSIONS)) {
                    sampleNow(null)
                } else {
                    askSample.launch(Mock.WRITE + Body.PERMISSIONS)
                }
            } catch (e: Throwable) { sampleNow("${e.javaClass.simpleName}: ${e.message}") }
        }
    }

    // skip is why Health Connect is left out; with it (or when the Health
    // Connect route fails) the sample goes straight to the page instead.
    private fun sampleNow(skip: String?) {
        Sync.line = "He is living a sample fortnight…"
        tellPage()
        lifecycleScope.launch {
            // A null reason means the Health Connect route is tried. Any other value skips it.
            var reason = skip
            var result: JSONObject? = null
            try {
                if (reason == null) {
                    // Mock.running stays true while the sample is seeded and read, and finally
                    // resets it on every path.
                    Mock.running = true
                    try {
                        Mock.seed(this@MainActivity)
                        result = Sync.run(this@MainActivity, true)
                    } catch (e: IOException) {
                        // Connection failures are rethrown to the outer catch. They become an
                        // error result, not a fallback to sending Mock.json() directly.
                        throw e
                    } catch (e: Throwable) {
                        // Any other failure becomes the reason, and the sample falls back to going
                        // straight to the page.
                        reason = "${e.javaClass.simpleName}: ${e.message}"
                    } finally {
                        // The seeded sample is cleared again whatever happened.
                        try { Mock.clear(this@MainActivity) }
                        catch (e: Throwable) { Sync.diag(this@MainActivity, "sample-clear", e.toString()) }
                        Mock.running = false
                    }
                }
                // Reached with no result when the route was skipped or failed. Mock.json() is
                // passed to Sync.run directly.
                if (result == null) result = Sync.run(this@MainActivity, true, Mock.json())
            } catch (e: Throwable) {
                result = JSONObject().put("error", "No connection to his page (${e.javaClass.simpleName}). Try again on Wi-Fi.")
            }
            // Always set by here: either one of the runs assigned it, or the outer catch did.
            val sent = result!!
            if (reason != null) Sync.diag(this@MainActivity, "sample", reason)
            // With skip "this phone has no Health Connect", the line reads "Sample sent straight
            // to his page (this phone has no Health Connect)." followed by Sync.describe's
            // summary.
            val where = if (reason == null) "through Health Connect" else "straight to his page ($reason)"
            Sync.line =
                if (sent.has("error")) "Sample: ${sent.getString("error")}"
                else "Sample sent $where. ${Sync.describe(sent)}"
            tellPage(synced = true)
        }
    }

    fun tellPage(synced: Boolean = false) {
        // Callers include bridge threads, so the script is posted to the UI thread. The
        // window.jxApp&& guard makes it do nothing on pages without jxApp, such as the offline
        // page.
        runOnUiThread {
            if (::web.isInitialized) web.evaluateJavascript(
                if (synced) "window.jxApp&&jxApp.synced()" else "window.jxApp&&jxApp.status()", null
            )
        }
    }

    // The verbs the page can call as window.Jitters.
    inner class Bridge {
        /**
         * Only a code that cleans to something new is stored and followed by a quiet sync check.
         * Repeating the stored code, or sending one that cleans to null, does nothing.
         */
        @JavascriptInterface fun pid(code: String) {
            Sync.clean(code)?.takeIf { it != Sync.code(this@MainActivity) }?.let { fresh ->
                Sync.remember(this@MainActivity, fresh)
                runOnUiThread { syncIfAllowed() }
            }
        }
        @JavascriptInterface fun connect() = runOnUiThread { onConnect() }
        @JavascriptInterface fun sample() = runOnUiThread { onSample() }
        @JavascriptInterface fun pin() = runOnUiThread { pinWidget() }
        /**
         * Runs on the bridge thread and returns Sync.status serialized as a JSON string for the
         * page to parse.
         */
        @Throws(JSONException::class)
        @JavascriptInterface fun status(): String = Sync.status(this@MainActivity).toString()
        // Opens the link in whichever app handles it, outside this WebView.
        @JavascriptInterface fun open(url: String) {
            // Unlike shouldOverrideUrlLoading, this has no host check, so even the site's own
            // links open outside.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            catch (_: ActivityNotFoundException) {
                Sync.line = "No app on this phone opens that link."
                tellPage()
            }
        }
    }

    // Asks the launcher to pin the widget; where it cannot, says how to
    // add it by hand.
    private fun pinWidget() {
        // Only a false answer from Pocket.pin leads to the manual instructions.
        if (!Pocket.pin(this)) {
            Sync.line = "Long-press your home screen, tap Widgets, find Jitters."
            tellPage()
        }
    }

    /**
     * OFFLINE is loaded with the site's origin as its base, so the retry button's relative URL
     * reaches the site.
     */
    companion object {
        // Self-contained offline page; its button tries the site again.
        const val OFFLINE =
            """<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'><body style='margin:0;min-height:100vh;display:grid;place-items:center;background:#0e0b14;color:#f5e9d6;font:16px/1.5 monospace;text-align:center;padding:24px'><div><p>He lives on the internet and cannot reach it right now.</p><p><button onclick="location.replace('/pet.html?app=1')" style='font:inherit;padding:12px 18px;border-radius:999px;border:0;background:#ffb347;min-height:44px'>try again</button></p></div></body>"""
    }
}
