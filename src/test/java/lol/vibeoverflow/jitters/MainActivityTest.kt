package lol.vibeoverflow.jitters

import android.webkit.WebView
import android.widget.ImageView
import lol.vibeoverflow.jitters.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensWithTheFaceThenThePage() {
        val controller = Host.launch()
        val root = Host.root(controller.get())
        val face = root.getChildAt(0) as ImageView
        assertEquals(R.drawable.jitters_face, shadowOf(face.drawable).createdFromResId)
        val web = root.getChildAt(1) as WebView
        assertEquals("https://kittenpage.example/pet.html?app=1", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("Jitters") is MainActivity.Bridge)
        assertTrue(web.settings.userAgentString.endsWith(" JittersApp/14"))
    }
}
