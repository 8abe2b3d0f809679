// The start (not a test): under Robolectric, the host here, it starts the Pogodex server stand-in,
// points the app at it, launches MainActivity as the launcher would, lets its sync pass run and
// prints what the app shows. Run: mvn -q test-compile exec:exec@start
package pro.jaltatia.pogodex

import android.content.Intent
import android.webkit.WebView
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.jaltatia.pogodex.stubs.PogodexServer
import pro.jaltatia.pogodex.sync.Settings
import pro.jaltatia.pogodex.sync.SyncState
import pro.jaltatia.pogodex.web.MainActivity

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = PogodexServer().start()
        Settings(RuntimeEnvironment.getApplication()).apiBase = server.base
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val web = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        idleUntil(20_000) { SyncState.current.phase != "idle" && !SyncState.current.running }
        val state = SyncState.current
        println("serveur        : ${server.base}")
        println("synchro        : phase=${state.phase} erreur=${state.error ?: "aucune"}")
        val page = shadowOf(web).lastLoadedUrl
        println("page chargée   : $page")
        for (url in listOf(page, MainActivity.ROOT + "names.js", MainActivity.ROOT + "sprites/pm25.icon.png",
            MainActivity.ROOT + "inconnue.html", MainActivity.ROOT + "sprites/../data/version.json")) {
            println("\n$url")
            val response = web.fetch(url)
            if (response == null) { println("  refusé (rien n'est servi)"); continue }
            val bytes = response.data.readBytes()
            println("  ${response.mimeType}, ${bytes.size} octets")
            if (response.mimeType.startsWith("text/")) println(String(bytes).trim().prependIndent("  | "))
        }
        println("\nrequêtes reçues par le serveur : ${server.requests}")
        showOverlays(RuntimeEnvironment.getApplication())
        showPilot(server)
        server.stop()
    }

}

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
