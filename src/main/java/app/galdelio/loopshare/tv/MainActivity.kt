/*
 * Hosts a full-screen WebView that loads a bundled HTML page and links it to native Android
 * features in both directions. The page calls into native code through the bridge object
 * registered as LoopShareAndroid, to start or stop an mDNS scan or to render a QR code. Native
 * code calls back by evaluating JavaScript: discovery results and network changes go to
 * window.LoopShareNative, and resume, back and menu events go to window.LoopShareApp.
 * startDiscovery and stopDiscovery share the NSD listener, multicast lock, resolving set and
 * pending handler callbacks, and every new scan first tears down the old one.
 */
package app.galdelio.loopshare.tv

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.io.ByteArrayOutputStream
import java.util.Collections

import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var nsdManager: NsdManager
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Runs both the scan timeout and the resolve retries; stopDiscovery clears every pending
     * callback on it at once.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds "name|type" keys of services already being resolved in the current scan; it is
     * synchronized because NSD listener callbacks and the main thread both touch it.
     */
    private val resolving = Collections.synchronizedSet(mutableSetOf<String>())
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        web = WebView(this).apply { isFocusable = true; isFocusableInTouchMode = true }

        nsdManager = getSystemService(NSD_SERVICE) as NsdManager
        setContentView(web)

        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            allowFileAccess = true
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
            cacheMode = WebSettings.LOAD_DEFAULT
            loadWithOverviewMode = true
            useWideViewPort = true
            userAgentString = "$userAgentString LoopShareAndroidTV/1.0.0"
        }
        web.webViewClient = WebViewClient()
        web.webChromeClient = WebChromeClient()
        web.addJavascriptInterface(NativeBridge(), "LoopShareAndroid")
        // Remote DevTools inspection is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        val targetUrl = intent?.dataString
        val url = if (targetUrl?.startsWith("loopshare://") == true) {
            "file:///android_asset/webtv/index.html#" + Uri.encode(targetUrl)
        } else {
            "file:///android_asset/webtv/index.html"
        }
        web.loadUrl(url)
        web.requestFocus()
        startNetworkWatch()
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
        // The && chain makes this a no-op when the page defines no onResume hook.
        if (::web.isInitialized) web.evaluateJavascript("window.LoopShareApp&&window.LoopShareApp.onResume&&window.LoopShareApp.onResume()", null)
    }

    /**
     * Stops scanning in the background so the multicast lock and NSD listener are freed; the page
     * still gets a done event.
     */
    override fun onPause() { stopDiscovery(); super.onPause() }

    override fun onDestroy() {
        stopDiscovery()
        stopNetworkWatch()
        // The interface is removed before destroy so no late page script can reach the bridge.
        web.removeJavascriptInterface("LoopShareAndroid")
        web.destroy()
        super.onDestroy()
    }

    private fun startNetworkWatch() {
        val manager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        connectivityManager = manager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = sendNetworkEvent(true)
            override fun onLost(network: Network) = sendNetworkEvent(false)
        }
        networkCallback = callback
        // registerDefaultNetworkCallback needs API 24; when it is unavailable or throws, the field
        // is cleared so stopNetworkWatch never unregisters a callback that was never registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try { manager.registerDefaultNetworkCallback(callback) } catch (_: Exception) { networkCallback = null }
        } else networkCallback = null
    }

    private fun stopNetworkWatch() {
        networkCallback?.let { callback -> try { connectivityManager?.unregisterNetworkCallback(callback) } catch (_: Exception) {} }
        networkCallback = null
        connectivityManager = null
    }

    private fun sendNetworkEvent(online: Boolean) {
        if (!::web.isInitialized) return
        // Network callbacks arrive on a ConnectivityManager thread, so the script is posted to the
        // WebView's UI thread.
        web.post {
            web.evaluateJavascript("window.LoopShareNative&&window.LoopShareNative.onNetwork&&window.LoopShareNative.onNetwork({online:${online}})", null)
        }
    }

    private fun hideSystemBars() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The result comes back as a JSON string, and only a literal "true" keeps the activity
            // open; a missing handler yields "false" or "null" and finishes it. The key is always
            // consumed, so finishing waits for the page's answer.
            web.evaluateJavascript("(window.LoopShareApp&&window.LoopShareApp.handleBack)?window.LoopShareApp.handleBack():false") { handled ->
                if (handled != "true") {
                    finish()
                }
            }
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            web.evaluateJavascript("window.LoopShareApp&&window.LoopShareApp.handleMenu&&window.LoopShareApp.handleMenu()", null)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Bridge methods run on a WebView background thread, so the discovery calls hop to the UI
     * thread, while qrDataUrl runs synchronously and returns straight to the script.
     */
    private inner class NativeBridge {
        @JavascriptInterface fun startDiscovery() = runOnUiThread { this@MainActivity.startDiscovery() }
        @JavascriptInterface fun stopDiscovery() = runOnUiThread { this@MainActivity.stopDiscovery() }
        @JavascriptInterface fun qrDataUrl(value:String,requestedSize:Int):String = try {
            // Clamps the side length, e.g. 100 becomes 240 and 2000 becomes 960.
            val size=requestedSize.coerceIn(240,960)
            val matrix=QRCodeWriter().encode(value,BarcodeFormat.QR_CODE,size,size)
            val pixels=IntArray(size*size)
            // Dark modules become black; pixels are stored row-major, so a 240 side gives 57600
            // entries.
            for(y in 0 until size) for(x in 0 until size) pixels[y*size+x]=if(matrix[x,y]) Color.BLACK else Color.WHITE
            val bitmap=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels,0,size,0,0,size,size)
            val output=ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG,100,output)
            bitmap.recycle()
            "data:image/png;base64,"+Base64.encodeToString(output.toByteArray(),Base64.NO_WRAP)
        } catch(error:Exception){ "" }
    }

    private fun startDiscovery() {
        // Clears a previous scan without sending a done event, which also cancels its timeout.
        stopDiscovery(false)
        resolving.clear()
        val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // The lock lets the Wi-Fi stack deliver multicast mDNS packets; since it is not
        // reference-counted, one release frees it however often it was acquired.
        multicastLock = wifi.createMulticastLock("loopshare-tv-discovery").apply { setReferenceCounted(false); acquire() }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { sendDiscoveryEvent(JSONObject().put("done",true).put("error","Discovery failed ($errorCode)")); stopDiscovery(false) }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) { sendDiscoveryEvent(JSONObject().put("done",true)) }
            override fun onDiscoveryStarted(serviceType: String) { sendDiscoveryEvent(JSONObject().put("scanning",true)) }
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Ignores any other service type the platform reports.
                if (!serviceInfo.serviceType.contains("_loopshare._tcp")) return
                val key="${serviceInfo.serviceName}|${serviceInfo.serviceType}"
                // add returns false for a key already present, so a service reported twice is
                // resolved only once per scan; the key stays after success.
                if(!resolving.add(key)) return
                nsdManager.resolveService(serviceInfo,object:NsdManager.ResolveListener{
                    // A failed resolve frees its key; only FAILURE_ALREADY_ACTIVE, where the
                    // resolver is busy with another request, is retried after 300 ms, and
                    // stopDiscovery cancels such retries.
                    override fun onResolveFailed(resolved:NsdServiceInfo,errorCode:Int){resolving.remove(key);if(errorCode==NsdManager.FAILURE_ALREADY_ACTIVE)mainHandler.postDelayed({onServiceFound(serviceInfo)},300)}
                    override fun onServiceResolved(resolved:NsdServiceInfo){val host=resolved.host?.hostAddress?:return;val display=if(host.contains(":"))"[$host]" else host;sendDiscoveryEvent(JSONObject().put("name",resolved.serviceName).put("base","http://$display:${resolved.port}"))}
                })
            }
        }
        discoveryListener=listener
        // Scanning stops on its own after seven seconds.
        try { nsdManager.discoverServices("_loopshare._tcp.", NsdManager.PROTOCOL_DNS_SD, listener); mainHandler.postDelayed({stopDiscovery()},7000) }
        catch(_:Exception){sendDiscoveryEvent(JSONObject().put("done",true).put("error","Discovery unavailable"));stopDiscovery(false)}
    }

    private fun stopDiscovery(notify:Boolean=true){
        // Removes every pending callback, both the timeout and any resolve retries.
        mainHandler.removeCallbacksAndMessages(null)
        discoveryListener?.let{try{nsdManager.stopServiceDiscovery(it)}catch(_:Exception){}}
        discoveryListener=null
        resolving.clear()
        // The lock is released only when held, so repeated stops are harmless.
        multicastLock?.takeIf{it.isHeld}?.release()
        multicastLock=null
        if(notify && ::web.isInitialized) sendDiscoveryEvent(JSONObject().put("done",true))
    }

    fun sendDiscoveryEvent(payload:JSONObject){
        if(!::web.isInitialized) return
        // JSONObject.toString yields an object literal that is valid JavaScript; the page receives
        // {scanning:true}, {name,base} per service, or {done:true} with an optional error.
        val js="window.LoopShareNative&&window.LoopShareNative.onDiscovery($payload)"
        web.post{web.evaluateJavascript(js,null)}
    }

}
