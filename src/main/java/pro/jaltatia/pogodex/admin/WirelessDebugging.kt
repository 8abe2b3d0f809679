package pro.jaltatia.pogodex.admin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast

/**
 * Active le « Débogage sans fil » des Options pour les développeurs.
 *
 * Le réglage système cible est `adb_wifi_enabled`. On tente de l'écrire directement quand
 * l'application détient WRITE_SECURE_SETTINGS. Sinon on ouvre les Options pour les
 * développeurs en mettant en avant la ligne « Débogage sans fil ».
 */
object WirelessDebugging {
    private const val TAG = "WirelessDebugging"
    /**
     * Stored as a global integer. 1 means on, and a missing value reads as 0 (off).
     */
    private const val ADB_WIFI_ENABLED = "adb_wifi_enabled"
    /**
     * Passed as the fragment args key so the developer options screen highlights this row.
     */
    private const val PREFERENCE_KEY = "toggle_adb_wireless"

    /** Vrai si notre APK détient WRITE_SECURE_SETTINGS. */
    fun canEnableDirectly(c: Context): Boolean =
        c.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED

    /** État actuel du « Débogage sans fil » sur l'appareil. */
    fun isEnabled(c: Context): Boolean =
        Settings.Global.getInt(c.contentResolver, ADB_WIFI_ENABLED, 0) == 1

    private fun developerOptionsEnabled(c: Context): Boolean =
        Settings.Global.getInt(c.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

    /** Vrai si le Wi-Fi est la connexion active. */
    private fun onWifi(c: Context): Boolean {
        val cm = c.getSystemService(ConnectivityManager::class.java)
        // With no active network, or no capabilities for it, this reports not on Wi-Fi.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** Active le débogage sans fil, et ouvre le bon réglage si l'accès direct n'est pas possible. */
    fun enable(c: Context) {
        // Sans OPD, la section développeur est masquée et le réglage n'a pas de sens.
        if (!developerOptionsEnabled(c)) {
            toast(c, "Activez d'abord les Options pour les développeurs : touchez 7 fois « Numéro de build »")
            open(c, Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
            return
        }

        // This only warns. The direct write and the Settings fallback still run off Wi-Fi.
        if (!onWifi(c)) {
            toast(c, "Le Débogage sans fil demande une connexion Wi-Fi")
        }

        // Tentative silencieuse si on a WRITE_SECURE_SETTINGS ; sinon on tombe dans le repli.
        if (canEnableDirectly(c)) {
            // Any exception from the write is caught and logged, and the code falls through to
            // opening Settings.
            val result = runCatching {
                Settings.Global.putInt(c.contentResolver, ADB_WIFI_ENABLED, 1)
            }
            result.exceptionOrNull()?.let { Log.w(TAG, "Activation directe impossible : ${it.message}") }
            // This is true only when putInt succeeded. It is null after an exception and false
            // when the write was refused.
            if (result.getOrNull() == true) {
                toast(c, "Débogage sans fil activé")
                return
            }
        }

        // Repli : on ouvre les Options pour les développeurs en mettant en avant « Débogage sans fil ».
        val highlight = Bundle().apply { putString(
            ":settings:fragment_args_key", PREFERENCE_KEY) }
        // The highlight key is sent both as a top-level extra and inside the args bundle.
        val intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
            .putExtra(":settings:fragment_args_key", PREFERENCE_KEY)
            .putExtra(":settings:show_fragment_args", highlight)
        open(c, intent)
    }

    private fun open(c: Context, intent: Intent) {
        // Starting an activity from a non-Activity context needs NEW_TASK.
        if (c !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no Settings screen matches, the user sees a toast with the manual path instead of a
        // crash.
        runCatching { c.startActivity(intent) }
            .onFailure { e ->
                Log.w(TAG, "Réglages non ouverts : ${e.message}")
                toast(c, "Réglages introuvables : ouvrez Options pour les développeurs › Débogage sans fil")
            }
    }

    private fun toast(c: Context, text: String) =
        Toast.makeText(c, text, Toast.LENGTH_LONG).show()
}
