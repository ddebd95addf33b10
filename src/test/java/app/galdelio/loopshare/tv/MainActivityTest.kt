/*
 * Launches MainActivity under Robolectric and checks, through shadows, what it loads into its
 * WebView, what scripts it sends to the page, and how it drives NsdManager, ConnectivityManager
 * and WifiManager. The page never runs, so tests fire system callbacks by hand, drain the main
 * looper and read the last script. Bridge methods are reached by reflection through TvHost.bridge.
 */
package app.galdelio.loopshare.tv

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.KeyEvent
import app.galdelio.loopshare.tv.TvHost.Companion.bridge
import app.galdelio.loopshare.tv.TvHost.Companion.webOf
import java.net.InetAddress
import java.time.Duration
import java.util.Base64
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val page = "file:///android_asset/webtv/index.html"
    private val tv = launch(null)
    private val activity = tv.get()
    private val web = shadowOf(webOf(activity))
    private val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))

    private fun launch(data: String?) = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, data?.let(Uri::parse))).setup()

    /**
     * Scripts reach the page through posted work, so the looper is drained first; only the latest
     * script is kept, so each one must be read before the next callback.
     */
    private fun sent(): String { shadowOf(Looper.getMainLooper()).idle(); return web.lastEvaluatedJavascript }

    /**
     * An unregistered type gives an empty list instead of null, so tests can assert that discovery
     * has stopped.
     */
    private fun listeners() = nsd.getDiscoveryListeners("_loopshare._tcp.").orEmpty()

    private fun service(name: String, type: String = "_loopshare._tcp.") = NsdServiceInfo().apply { serviceName = name; serviceType = type }

    /**
     * Plays one service through found and then resolved on port 80, and returns the script this
     * causes; single() fails the test unless exactly one listener exists at each step.
     */
    private fun resolve(name: String, host: String): String {
        listeners().single().onServiceFound(service(name))
        nsd.getResolveListeners(service(name)).orEmpty().single().onServiceResolved(service(name).apply { this.host = InetAddress.getByName(host); port = 80 })
        return sent()
    }

    @Test
    fun launchShowsThePackagedPageWithTheBridge() {
        assertEquals(page, web.lastLoadedUrl)
        assertTrue(ZipFile("target/app.apk").use { it.getEntry("assets/webtv/index.html") != null })
        assertTrue(web.getJavascriptInterface("LoopShareAndroid") != null)
        assertEquals("LoopShare TV", activity.title)
        assertEquals(activity.resources.getIdentifier("Theme.LoopShareTV", "style", activity.packageName), activity.applicationInfo.theme)
    }

    @Test
    fun onlyLoopshareLinksLandBehindTheHash() {
        assertEquals("$page#loopshare%3A%2F%2F10.0.0.5%2Fshow", shadowOf(webOf(launch("loopshare://10.0.0.5/show").get())).lastLoadedUrl)
        assertEquals(page, shadowOf(webOf(launch("https://example.com/").get())).lastLoadedUrl)
    }

    @Test
    fun discoveryReportsEachResolvedLoopshareServiceOnceThenStops() {
        bridge(activity, "startDiscovery")
        assertTrue(sent().endsWith("({\"scanning\":true})"))
        // Slashes in the JSON arrive escaped as \/, and base joins http, the host and the port.
        assertTrue(resolve("Box", "192.168.1.20").endsWith("({\"name\":\"Box\",\"base\":\"http:\\/\\/192.168.1.20:80\"})"))
        // An IPv6 host is bracketed and written uncompressed, so fe80::1 becomes
        // [fe80:0:0:0:0:0:0:1].
        assertTrue(resolve("Six", "fe80::1").contains("\"http:\\/\\/[fe80:0:0:0:0:0:0:1]:80\""))
        listeners().single().onServiceFound(service("Box"))
        listeners().single().onServiceFound(service("Printer", "_ipp._tcp."))
        // A second find of Box starts no new resolve, and a service of another type is never
        // resolved.
        assertEquals(1, nsd.getResolveListeners(service("Box")).orEmpty().size)
        assertTrue(nsd.getResolveListeners(service("Printer", "_ipp._tcp.")).isNullOrEmpty())
        listeners().single().onServiceFound(service("Two"))
        // A resolve that fails as already active is retried: after seven seconds of looper time,
        // Two has a second resolve listener, the page has got done, and discovery is unregistered.
        nsd.getResolveListeners(service("Two"))!!.single().onResolveFailed(service("Two"), NsdManager.FAILURE_ALREADY_ACTIVE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(2, nsd.getResolveListeners(service("Two"))!!.size)
        assertTrue(sent().endsWith("({\"done\":true})") && listeners().isEmpty())
        bridge(activity, "startDiscovery")
        // A failed start still ends with done, and the code appears in the error text.
        listeners().single().onStartDiscoveryFailed("_loopshare._tcp.", 3)
        assertTrue(sent().endsWith("({\"done\":true,\"error\":\"Discovery failed (3)\"})"))
    }

    @Test
    fun qrDataUrlIsAClampedPngOrEmpty() {
        // Asked sizes are clamped, so 100 rises to 240 and 2000 falls to 960 pixels wide.
        for ((asked, size) in listOf(100 to 240, 2000 to 960)) {
            val url = bridge(activity, "qrDataUrl", "http://192.168.1.20:80", asked) as String
            assertEquals(size, ImageIO.read(Base64.getDecoder().decode(url.removePrefix("data:image/png;base64,")).inputStream()).width)
        }
        assertEquals("", bridge(activity, "qrDataUrl", "", 320))
    }

    @Test
    fun networkChangesReachThePage() {
        val callback = shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        callback.onLost(ShadowNetwork.newInstance(1))
        assertTrue(sent().endsWith("({online:false})"))
        callback.onAvailable(ShadowNetwork.newInstance(1))
        assertTrue(sent().endsWith("({online:true})"))
    }

    @Test
    fun backAsksThePageAndMenuIsPassedOn() {
        for (answer in listOf("true", "false")) {
            // Back evaluates a script and acts on its answer: true keeps the activity, and false
            // finishes it.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)
            web.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            assertEquals(answer == "false", activity.isFinishing)
        }
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, null)
        assertTrue(sent().endsWith("handleMenu()"))
    }

    @Test
    fun resumeTellsThePageAndPauseStopsDiscovery() {
        val wifi = shadowOf(activity.getSystemService(WifiManager::class.java))
        bridge(activity, "startDiscovery")
        // Running discovery holds exactly one WifiManager lock; pause releases it, removes the
        // listener and tells the page done.
        assertEquals(1, wifi.activeLockCount)
        tv.pause()
        assertTrue(wifi.activeLockCount == 0 && listeners().isEmpty())
        assertTrue(sent().endsWith("({\"done\":true})"))
        tv.resume()
        assertTrue(sent().endsWith("onResume()"))
    }
}
