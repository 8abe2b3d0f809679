/*
 * Checks two notification paths: reminders that the webapp schedules through the bridge, and
 * broadcasts sent to ExtractionReceiver. The first test schedules alerts 300 ms ahead and waits
 * for the shadow NotificationManager to hold them. It then follows one notification's content
 * intent into a new MainActivity and checks the page that activity loads. The second test sends
 * two broadcasts in turn and checks that they end as a single notification.
 */
package pro.jaltatia.pogodex.alerts

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.jaltatia.pogodex.bridge
import pro.jaltatia.pogodex.freshApp
import pro.jaltatia.pogodex.idleUntil
import pro.jaltatia.pogodex.web.MainActivity

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val app = freshApp()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Builds the JSON array that scheduleAlerts takes. Each entry is due 300 ms from now, has the
     * title "Sortie <id>" used to find it later, and has a news page anchored on its id.
     */
    private fun alerts(vararg ids: String) = JSONArray(ids.map { id ->
        JSONObject().put("id", id).put("at", System.currentTimeMillis() + 300).put("title", "Sortie $id")
            .put("text", "Un Pokémon qui vous manque").put("page", "news.html#$id")
    }).toString()

    @Test
    fun remindersShowOnceAtTheirTimeAndOpenTheirPage() {
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge()
        bridge.scheduleAlerts("news", alerts("a", "b", "c"))
        bridge.scheduleAlerts("news", alerts("a", "b"))     // c left the selection: cancelled
        bridge.scheduleAlerts("autre", alerts("d"))          // not a known group: nothing
        // The test waits for two notifications, then sleeps another 500 ms so that c or d, due at
        // the same moment, would also have appeared before the exact list is compared.
        idleUntil { notifications.allNotifications.size >= 2 }
        Thread.sleep(500)
        assertEquals(listOf("Sortie a", "Sortie b"), notifications.allNotifications
            .map { it.extras.getString("android.title") }.sorted())

        // The PendingIntent is unwrapped through its shadow to get the intent that a tap would
        // send.
        val tap = shadowOf(notifications.allNotifications.first { it.extras.getString("android.title") == "Sortie a" }
            .contentIntent).savedIntent
        assertEquals(ComponentName(app, MainActivity::class.java), tap.component)
        // Starting an activity with that intent shows that the tap leads to the alert's page under
        // MainActivity.ROOT.
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals(MainActivity.ROOT + "news.html#a", shadowOf(opened.findViewById<android.view.ViewGroup>(
            android.R.id.content).getChildAt(0) as android.webkit.WebView).lastLoadedUrl)

        // Already shown: scheduling it again shows nothing more.
        bridge.scheduleAlerts("releases", alerts("a"))
        // The group name here is different, and the wait runs past the new 300 ms due time. The
        // count staying at two means that id a is not shown a second time.
        Thread.sleep(600)
        assertEquals(2, notifications.allNotifications.size)
    }

    @Test
    fun anExtractionBroadcastShowsAndReplacesItsNotification() {
        // Each broadcast is followed by a full second of looper idling, so the receiver has
        // handled it before the next one is sent.
        fun send(status: String, text: String) {
            app.sendBroadcast(Intent().setClassName(app, ExtractionReceiver::class.java.name)
                .putExtra("status", status).putExtra("text", text).putExtra("url", "https://pogodex.example/x"))
            idleUntil(1000) { false }
        }
        send("running", "Extraction en cours")
        send("done", "Extraction terminée")
        // single() fails if the done broadcast added a second notification instead of replacing
        // the running one.
        val shown = notifications.allNotifications.single()
        assertEquals("Extraction du jeu", shown.extras.getString("android.title"))
        assertEquals("Extraction terminée", shown.extras.getString("android.text"))
        // The done status switches the icon to the download-done drawable.
        assertEquals(android.R.drawable.stat_sys_download_done, shown.smallIcon.resId)
        assertTrue(shown.contentIntent != null)
        assertEquals(ExtractionAlerts.CHANNEL_ID, shown.channelId)
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel(ExtractionAlerts.CHANNEL_ID) != null)
    }
}
