// Host stand-in, not the TV: Robolectric starts MainActivity as the Android TV would, with a
// loopshare:// link (-Dlink) as the intent's data when one is given, then typed lines play the
// TV's own parts and every script that the activity sends to the page is printed.
package app.galdelio.loopshare.tv

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import java.net.InetAddress
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TvHost.PrintingWebView::class])
class TvHost {
    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        /**
         * A real WebView runs the script in the page and later hands its result to the callback.
         * This shadow runs nothing: it prints the script and lets ShadowWebView keep it and the
         * callback as the last ones, so answers such as back's must be fed in by hand.
         */
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            println("page <- $script")
            super.evaluateJavascript(script, callback)
        }
    }

    @Test
    fun run() {
        val link = System.getProperty("link").orEmpty()
        val tv = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, if (link.isEmpty()) null else Uri.parse(link))).setup()
        val activity = tv.get()
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        val callbacks = shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val web = shadowOf(webOf(activity))
        val looper = shadowOf(Looper.getMainLooper())
        val found = mutableMapOf<String, NsdServiceInfo>()
        println("loaded ${web.lastLoadedUrl}")
        for (line in generateSequence(::readLine)) {
            val word = line.trim().split(Regex("\\s+"))
            when (word[0]) {
                "startDiscovery", "stopDiscovery" -> bridge(activity, word[0])
                "qrDataUrl" -> (bridge(activity, word[0], word[1].removeSurrounding("\""), word[2].toInt()) as String)
                    .let { println(if (it.isEmpty()) "qr: empty" else "qr: ${it.take(40)}... (${it.length} chars)") }
                "found" -> found.getOrPut(word[1]) { NsdServiceInfo().apply { serviceName = word[1]; serviceType = word[2] } }
                    .let { s -> nsd.getDiscoveryListeners("_loopshare._tcp.").orEmpty().forEach { it.onServiceFound(s) } }
                "resolve" -> found[word[1]]?.let { s ->
                    val resolved = NsdServiceInfo().apply { serviceName = s.serviceName; serviceType = s.serviceType; host = InetAddress.getByName(word[2]); port = word[3].toInt() }
                    nsd.getResolveListeners(s).orEmpty().forEach { it.onServiceResolved(resolved) }
                }
                "online" -> callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
                "offline" -> callbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
                "wait" -> looper.idleFor(Duration.ofSeconds(word[1].toLong()))
                "back" -> { activity.onKeyDown(KeyEvent.KEYCODE_BACK, null); web.lastEvaluatedJavascriptCallback.onReceiveValue(word[1]) }
                "menu" -> activity.onKeyDown(KeyEvent.KEYCODE_MENU, null)
                "pause" -> tv.pause()
                "resume" -> tv.resume()
                "quit" -> activity.finish()
                else -> println("? $line")
            }
            looper.idle()
            if (activity.isFinishing) break
        }
        println("finished")
        tv.pause().stop().destroy()
    }

    companion object {
        fun webOf(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

        fun bridge(activity: Activity, name: String, vararg args: Any): Any? {
            val bridge = shadowOf(webOf(activity)).getJavascriptInterface("LoopShareAndroid")
            return bridge.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)
        }

        @JvmStatic
        fun main(args: Array<String>) = System.exit(JUnitCore.runClasses(TvHost::class.java).failures.onEach { println(it.trace) }.size)
    }
}
