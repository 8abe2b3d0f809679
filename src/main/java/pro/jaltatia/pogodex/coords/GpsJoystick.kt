package pro.jaltatia.pogodex.coords

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Pont **optionnel** vers l'application GPS JoyStick.
 *
 * Si GPS JoyStick est installée : sa téléportation (service puis activité en
 * repli) prend le relais. Si elle n'est PAS installée : rien n'est fait.
 */
object GpsJoystick {
    private const val TAG = "PogodexCoords"
    private const val TELEPORT = "theappninjas.gpsjoystick.TELEPORT"

    /** Dernier état connu du curseur (joystick commencera affiché). */
    var joystickShown: Boolean = true
        /**
         * Only setJoystickShown changes this; the starting true is assumed and never read back
         * from GPS JoyStick.
         */
        private set

    /** Service natif de téléportation installé (constaté, jamais supposé). */
    private fun service(c: Context): ComponentName? =
        c.packageManager.queryIntentServices(Intent(TELEPORT), 0)
            .firstOrNull()?.serviceInfo?.let { ComponentName(it.packageName, it.name) }

    /** GPS JoyStick installée (constat dynamique, pas un test en dur). */
    fun installed(c: Context): Boolean = service(c) != null

    /** Nom du package (logs / état), ou null si absente. */
    fun packageName(c: Context): String? = service(c)?.packageName

    /**
     * Affiche ([shown] = true) ou cache le curseur, via l'extra `<service>.hide`
     * attendu par GPS JoyStick. Best-effort : retourne false si GPS JoyStick est
     * absente ou si son service ne répond pas.
     */
    fun setJoystickShown(c: Context, shown: Boolean): Boolean {
        val s = service(c) ?: return false
        val key = "${s.className}.hide"
        val cn = runCatching {
            // The action and the extra key are the same "<service class>.hide" string; the extra
            // is !shown, so true asks to hide.
            c.startService(Intent(key).setComponent(s).putExtra(key, !shown))
        }.onFailure { Log.w(TAG, "joystick GPS JoyStick", it) }.getOrNull()
        // startService returns null when no service matched, so the state changes only on a
        // non-null reply.
        if (cn != null) joystickShown = shown
        return cn != null
    }

    /** Téléporte via GPS JoyStick ; true si la commande a été transmise. */
    fun teleport(c: Context, coords: String): Boolean {
        // Expects "lat,lng", e.g. "48.85, 2.35" gives [48.85, 2.35]; a third part or any
        // non-number returns false before any call.
        val parts = coords.split(',').map { it.trim().toDoubleOrNull() }
        if (parts.size != 2 || parts.any { it == null }) return false
        val lat = parts[0]!!
        val lng = parts[1]!!
        val s = service(c) ?: return false
        // 1) chemin court : le service de téléportation ;
        // 2) repli : l'activité de lancement, avec la même action et les
        //    mêmes extras.
        val svc = kotlin.runCatching {
            // The service gets Float extras, which keep about 7 significant digits, while the
            // activity fallback gets Double.
            c.startService(
                Intent(TELEPORT).setComponent(s)
                    .putExtra("lat", lat.toFloat()).putExtra("lng", lng.toFloat())
            )
        }.onFailure { Log.w(TAG, "service GPS JoyStick", it) }.getOrNull()
        // A null reply means no service took the intent, so the activity path is tried.
        if (svc != null) {
            VisitedPlaces.teleported(lat, lng)
            return true
        }
        // No launchable activity in that package means there is nothing left to try.
        val launch = c.packageManager.getLaunchIntentForPackage(s.packageName) ?: return false
        val ok = kotlin.runCatching {
            c.startActivity(
                launch.setAction(TELEPORT).putExtra("lat", lat).putExtra("lng", lng)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { Log.w(TAG, "activité GPS JoyStick", it) }.isSuccess
        // Visits are recorded only when one of the two paths went through.
        if (ok) VisitedPlaces.teleported(lat, lng)
        return ok
    }
}
