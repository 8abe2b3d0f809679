package pro.jaltatia.pogodex

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.jaltatia.pogodex.stubs.PogodexServer
import pro.jaltatia.pogodex.sync.DataStore
import pro.jaltatia.pogodex.sync.ImageStore
import pro.jaltatia.pogodex.sync.Settings
import pro.jaltatia.pogodex.sync.VideoStore
import pro.jaltatia.pogodex.sync.WebStore
import pro.jaltatia.pogodex.web.MainActivity
import pro.jaltatia.pogodex.web.NativeBridge

/** Fresh process state for each test: the app's singletons keep the previous test's files otherwise. */
fun freshApp(): android.app.Application {
    for (c in listOf(DataStore::class.java, ImageStore::class.java, WebStore::class.java, VideoStore::class.java,
        androidx.work.WorkManager::class.java)) {
        c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    return RuntimeEnvironment.getApplication()
}

/** A started stand-in server that the app points at. */
fun serverForApp(): PogodexServer = PogodexServer().start().also {
    Settings(RuntimeEnvironment.getApplication()).apiBase = it.base
}

fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits until the single worker of an account object ([CoordsAccount], [FavoritesAccount]) has run what was queued. */
fun drained(account: Any) {
    (account.javaClass.getDeclaredField("worker").apply { isAccessible = true }.get(null) as java.util.concurrent.ExecutorService).submit {}.get()
}

/** What the WebView's client answers for [url], as the WebView would ask it. */
fun WebView.fetch(url: String): WebResourceResponse? = shadowOf(this).webViewClient.shouldInterceptRequest(this,
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    })

fun WebResourceResponse.text() = data.use { String(it.readBytes()) }

/** The bridge that MainActivity hands to the webapp, as the webapp reaches it. */
fun MainActivity.bridge() = shadowOf(findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView)
    .getJavascriptInterface(NativeBridge.NAME) as NativeBridge
