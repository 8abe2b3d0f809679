package pro.jaltatia.pogodex.pilot

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.jaltatia.pogodex.coords.FavoritesAccount
import pro.jaltatia.pogodex.idleUntil
import pro.jaltatia.pogodex.stubs.PogodexServer
import pro.jaltatia.pogodex.web.MainActivity

/** Lets the pilot's clock run (its waits are on the main looper) until [done], at most [realMs] of real time. */
fun runUntil(realMs: Long = 120_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + realMs
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(5)
    }
}

/**
 * The app linked to a profile that the stand-in server holds; its launched MainActivity. The site's right
 * to pilot is refused unless a test grants it ([pilotAllowed]).
 */
fun linkedApp(server: PogodexServer, id: String = "dresseuse", pilotAllowed: Boolean = false): MainActivity {
    server.accounts[id] = PogodexServer.Account().also { it.pilotAllowed = pilotAllowed }
    val app = RuntimeEnvironment.getApplication()
    FavoritesAccount.link(app, id)
    idleUntil { FavoritesAccount.deviceId(app) == id }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Pokemod (host app) posting a notification: [text] and, as its action, a teleport broadcast. */
fun pokemodPosts(text: String, pkg: String = PokemodListener.POKEMOD) {
    val app = RuntimeEnvironment.getApplication()
    val teleport = PendingIntent.getBroadcast(app, 0, Intent("pokemod.TELEPORT"), PendingIntent.FLAG_IMMUTABLE)
    val n = Notification.Builder(app, "x").setContentTitle("Pokemod").setContentText(text).setContentIntent(teleport).build()
    Robolectric.setupService(PokemodListener::class.java).onNotificationPosted(
        StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L))
}

/** The bot "pogodex-spoofer": an ordered broadcast to PilotReceiver; the answer it gets. */
fun botAsks(extras: Map<String, String>): String? {
    val app = RuntimeEnvironment.getApplication()
    var answer: String? = null
    val intent = Intent().setComponent(ComponentName(app, PilotReceiver::class.java))
    extras.forEach { (k, v) -> intent.putExtra(k, v) }
    app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
        override fun onReceive(context: Context, i: Intent) { answer = resultData ?: "($resultCode)" }
    }, null, Activity.RESULT_CANCELED, null, null)
    runUntil(60_000) { answer != null }
    return answer
}
