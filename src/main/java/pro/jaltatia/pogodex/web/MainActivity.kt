package pro.jaltatia.pogodex.web

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import pro.jaltatia.pogodex.alerts.MissingAlerts
import pro.jaltatia.pogodex.sync.SyncEngine

/**
 * Point d'entrée : la webapp dans une WebView, servie par [PogodexPathHandler] sur l'origine de
 * l'application, ouverte sur la page reçue en extra (notification) ; une synchro au démarrage.
 */
class MainActivity : Activity() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/", PogodexPathHandler(this))
            .build()
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                loader.shouldInterceptRequest(request.url)
        }
        web.addJavascriptInterface(NativeBridge(this), NativeBridge.NAME)
        setContentView(web)
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        web.loadUrl(ROOT + (page(intent) ?: ""))
        scope.launch { SyncEngine(this@MainActivity).run() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        page(intent)?.let { web.loadUrl(ROOT + it) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun page(intent: Intent?) = MissingAlerts.safePage(intent?.getStringExtra(MissingAlerts.EXTRA_PAGE))

    companion object {
        const val ROOT = "https://${WebViewAssetLoader.DEFAULT_DOMAIN}/"
    }
}
