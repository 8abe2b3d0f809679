package pro.jaltatia.pogodex.coords

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

/** Position du joueur d'après le téléphone (dernier relevé connu), sans demande active. */
object PlayerLocation {

    /** Permission de localisation précise accordée. */
    fun granted(c: Context): Boolean =
        c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Dernier relevé le plus récent parmi les fournisseurs, ou null (pas de permission, pas de relevé). */
    fun last(c: Context): Pair<Double, Double>? {
        if (!granted(c)) return null
        val lm = c.getSystemService(LocationManager::class.java) ?: return null
        return try {
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }
                .maxByOrNull { it.time }?.let { it.latitude to it.longitude }
        } catch (_: SecurityException) { null }
    }
}
