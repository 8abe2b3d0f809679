package pro.jaltatia.pogodex.overlay

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import pro.jaltatia.pogodex.coords.CoordsBubble
import pro.jaltatia.pogodex.gyms.GymPanel

/** The overlay windows on screen. */
fun windows(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)).views

fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun View.find(text: String): TextView? = when (this) {
    is TextView -> takeIf { it.text.toString() == text }
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
    else -> null
}

fun windowTexts() = windows().flatMap { it.texts() }

/** Taps the first shown view whose text is [text] (in [within] if given). */
fun tap(text: String, within: View? = null) {
    val v = (within?.let { listOf(it) } ?: windows()).firstNotNullOfOrNull { it.find(text) }
        ?: error("« $text » absent de ${windowTexts()}")
    v.performClick()
}

/** Overlays allowed, fine location granted and the phone at (lat, lng). */
fun placePhone(lat: Double, lng: Double) {
    val app = RuntimeEnvironment.getApplication()
    ShadowSettings.setCanDrawOverlays(true)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val lm = app.getSystemService(LocationManager::class.java)
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    })
}

/** GPS JoyStick installed: its teleport service answers the TELEPORT action. */
fun installJoystick() {
    val pm = RuntimeEnvironment.getApplication().packageManager
    val cn = ComponentName("com.theappninjas.fakegpsjoystick", "com.theappninjas.fakegpsjoystick.TeleportService")
    shadowOf(pm).addServiceIfNotPresent(cn)
    shadowOf(pm).addIntentFilterForService(cn, IntentFilter("theappninjas.gpsjoystick.TELEPORT"))
}

/** Closes every overlay the app may have left open. */
fun closeOverlays() {
    HubBubble.hide(); CoordsBubble.hide(); QuestPanel.hide(); FavoritePanel.hide(); GymPanel.hide()
}
